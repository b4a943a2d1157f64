// Stand-in for an outside launch hook; does nothing.
package startup;

public final class LaunchHook {
    public static void attach(android.app.Activity activity) {
    }
}
