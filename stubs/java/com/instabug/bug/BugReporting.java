// Stand-in for Instabug's bug reporting (com.instabug.bug.BugReporting): Instabug is an outside
// service whose SDK is not part of this build, so show() opens nothing; it keeps the type asked for.
package com.instabug.bug;

public final class BugReporting {
    private BugReporting() {
    }

    /** The type of the last report screen asked for, -1 before any. */
    public static int lastShown = -1;

    /** Would open Instabug's report screen of the given type. */
    public static void show(int type) {
        lastShown = type;
    }
}
