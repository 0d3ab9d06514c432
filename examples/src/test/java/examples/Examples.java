package examples;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs each example under Robolectric, the device here; each prints its results. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Examples {

    @Test
    public void eligibility() throws Exception {
        EligibilityExample.run(RuntimeEnvironment.getApplication());
    }
}
