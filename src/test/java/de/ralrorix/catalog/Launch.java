package de.ralrorix.catalog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the stand-in server, then the launcher activity under Robolectric, its window
 * saved to target/launch.png. Run with mvn -B test -Dtest=Launch.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends Catalog {

    @Test
    public void start() throws Exception {
        screenshot(Robolectric.buildActivity(launcherActivity()).setup().get(), "target/launch.png");
    }
}
