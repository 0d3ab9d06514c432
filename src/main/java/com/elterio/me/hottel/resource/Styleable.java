/*
 * Exposes the generated attribute arrays of the two custom widgets as constants under one class.
 */
package com.elterio.me.hottel.resource;

import com.elterio.me.hottel.R;

/** The attribute sets the app's own widgets read, in the order whose indexes they hard-code. */
public class Styleable {
    public static final int[] AlphaParallaxImageLayout = R.styleable.AlphaParallaxImageLayout;
    public static final int[] CirclePageIndicator = R.styleable.CirclePageIndicator;
}
