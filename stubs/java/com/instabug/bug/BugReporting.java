// Stand-in for Instabug's bug reporting (com.instabug.bug.BugReporting): Instabug is an outside
// service whose SDK is not part of this build, so show() opens nothing.
package com.instabug.bug;

public final class BugReporting {
    private BugReporting() {
    }

    /** Would open Instabug's report screen of the given type. */
    public static void show(int type) {
    }
}
