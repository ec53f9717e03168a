package de.ralrorix.catalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the launcher activity under Robolectric, its window saved to target/launch.png.
 * Run with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Catalog.screenshot(Robolectric.buildActivity(Catalog.launcherActivity()).setup().get(), "target/launch.png");
    }
}
