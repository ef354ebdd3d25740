// The device's wall clock, the host's part: Robolectric rewrites System.currentTimeMillis() in the
// packages that robolectric.properties instruments to read its own clock, which starts in 1970,
// while the app's other classes read the real one. Before each application is created this sets
// Robolectric's clock to the real time, so every class of the app reads a clock that starts now.
// Found through META-INF/services (stubs/resources).
package photo.pdf.maker.host;

import android.os.SystemClock;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class RealClock implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // This class is not instrumented, so System.currentTimeMillis() is the real clock here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }
}
