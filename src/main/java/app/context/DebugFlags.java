/*
 * Process-wide switch; Logger writes debug output only while it is true.
 */
package app.context;

public class DebugFlags {
    public static boolean enabled = false;
}
