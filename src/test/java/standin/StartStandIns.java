// Test infrastructure, not part of the app: a JUnit 4 RunListener that surefire registers
// (configuration property "listener") so the stand-in servers of stubs/java/standin run in the
// surefire JVM, outside Robolectric's sandbox, before the first test. Tests reach the servers'
// state through the system class loader, e.g. to put the seed back between tests:
//   ClassLoader.getSystemClassLoader().loadClass("standin.Store").getMethod("reset").invoke(null);
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StartStandIns extends RunListener {
    /**
     * In the usual surefire run this fires once before any test, so the servers are normally up
     * before the first test asks for them.
     */
    @Override
    public void testRunStarted(Description description) {
        startServers();
    }

    @Override
    public void testStarted(Description description) {
        startServers(); // returns at once once started; covers runners that skip testRunStarted
    }

    /** A failure (e.g. port 443 taken) is reported; tests that need the servers then fail. */
    private static void startServers() {
        // Only RuntimeException is caught, so an Error from StandIns.start still escapes the
        // listener callback; since testStarted calls this again before every test, whether a
        // failed start is tried again depends on StandIns.start.
        try {
            StandIns.start();
        } catch (RuntimeException e) {
            System.err.println("[stand-in] " + e.getMessage());
        }
    }
}
