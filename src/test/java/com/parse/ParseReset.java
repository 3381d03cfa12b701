package com.parse;

/**
 * Lets each Robolectric test's Application initialise Parse again in the same class loader: what
 * Parse.destroy() does, less the eventually-queue shutdown that fails under Robolectric.
 */
public final class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
