/*
 * Sits in package com.parse so it can reach Parse's package-level members; each test class calls
 * reset from its @After method.
 */
package com.parse;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Parse and the image loader keep statics across Robolectric tests, and each test's application
 * initialises them again: clear them after each test.
 */
public class TestStatics
{
    public static void reset()
    {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ImageLoader.getInstance().destroy();
    }
}
