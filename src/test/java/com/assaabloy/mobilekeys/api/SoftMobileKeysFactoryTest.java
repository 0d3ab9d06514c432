/*
 * Checks that SoftAndroidMobileKeysFactory, given the app's own configuration, yields a MobileKeys
 * whose secure element applet reports the emulated type.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftMobileKeysFactoryTest {

    /** The app's MobileKeysManager builds its MobileKeys this way: on the soft (emulated) secure element. */
    @Test
    public void getMobileKeysIsBuiltOnTheSoftSecureElement() throws Exception {
        // The factory is initialized with the application context and configuration before
        // getMobileKeys is called on it.
        MobileKeys mobileKeys = SoftAndroidMobileKeysFactory.initialize(RuntimeEnvironment.getApplication(),
                new ApiConfiguration.ApiConfigurationBuilder().setApplicationId("AAH-HOT")
                        .setApplicationDescription("Hottel").setUseHce(false).build()).getMobileKeys();
        // The applet is read by reflection from MobileKeys' private field secureElementApplet, so
        // renaming that field makes this test fail with NoSuchFieldException.
        Field applet = mobileKeys.getClass().getDeclaredField("secureElementApplet");
        applet.setAccessible(true);
        assertEquals(SecureElementType.EMULATED, ((SecureElementApplet) applet.get(mobileKeys)).getSecureElementType());
    }
}
