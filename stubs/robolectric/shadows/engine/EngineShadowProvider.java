// Part of the engine stand-in (ShadowFalcon): Robolectric never runs the @Resetter of a shadow named
// in robolectric.properties, so this provider clears the engine stand-in's state after each test.
package shadows.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowFalcon.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Empty: no packages or shadows are offered, only the reset hook.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
