// Stand-in for an outside activity initializer; does nothing.
package com.loader.runtime.core.entry.hooks.init;

public final class ActivityInit {
    public static void initialize(android.app.Activity activity) {
    }
}
