/*
 * Builds the soft secure element by reflection, loading a factory class by name so that this code
 * needs no compile-time link to it. The element is created once and cached in a field, and later
 * calls return it again. If the class is absent, detection yields an empty list. An ApiException
 * found at the root of a failure is rethrown, while other failures are logged and give an empty
 * list.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.detectors;

import android.content.Context;

import com.assaabloy.mobilekeys.api.detector.SecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A secure element detector for the soft implementation
 */
public class SoftSecureElementDetector implements SecureElementDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoftSecureElementDetector.class);
    private final Context context;
    /**
     * This is null until the first successful creation. A failed attempt leaves it null, so the
     * next call tries again.
     */
    private SecureElement softSecureElement;

    public SoftSecureElementDetector(Context context) {
        this.context = context;
    }

    /**
     * This follows getCause until it reaches a throwable with no cause. For example, an
     * InvocationTargetException wrapping an ApiException returns the ApiException.
     */
    private Throwable findRootCause(Throwable thrown) {
        Throwable r = thrown;

        while ( r.getCause() != null) {
            r = r.getCause();
        }
        return r;
    }

    @Override
    public List<SecureElement> detectSecureElements() {
        List<SecureElement> result;
        try {
            if ( softSecureElement == null ) { //only create once
                // A ClassNotFoundException here means the soft implementation is not on the
                // classpath, and it is handled below.
                Class<?> softAppletFactoryClass = Class.forName("com.assaabloy.mobilekeys.api.soft.SoftAppletFactory");
                // The factory must have a public constructor taking a Context, and a public
                // no-argument method named createSoftSecureElement.
                Object softAppletFactoryObject = softAppletFactoryClass.getConstructor(Context.class).newInstance(context);
                Method createSoftSecureElement = softAppletFactoryClass.getMethod("createSoftSecureElement");
                softSecureElement = (SecureElement) createSoftSecureElement.invoke(softAppletFactoryObject);
            }
            result = Arrays.asList((SecureElement) softSecureElement);
        } catch (ClassNotFoundException ce) {
            LOGGER.debug("Soft secure element not enabled");
            result = Collections.emptyList();
        } catch (Exception e) {
            // Reflection wraps exceptions from the invoked code in InvocationTargetException, so
            // the root cause is inspected instead of e itself.
            Throwable rootCause = findRootCause(e);
            if (rootCause instanceof ApiException) {
                throw (ApiException)rootCause; //throw ApiException so the library caller can handle its error code
            } else {
                LOGGER.error("Failed to initialize soft secure element", e);
                result = Collections.emptyList();
            }
        }
        return result;
    }
}
