package de.ralrorix.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Base of the app's tests and of Launch: the stand-in server answering with its data as in the
 * files, the host set up as on Android, and the app's singletons as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Catalog {

    protected StandInServer server;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start();
        // Android's own provider takes Credentials' PBE cipher; on the JVM SunJCE comes first
        // and refuses it, so the provider Robolectric registers is put first, as on Android.
        Provider bc = Security.getProvider("BC");
        Security.removeProvider("BC");
        Security.insertProviderAt(bc, 1);
        String[] singletons = {"search.SearchStateController.instance", "search.adapter.SearchResultAdapter.sSearchResultAdapter",
                "search.adapter.SearchFacetAdapter.sSearchFacetAdapter", "search.SLUBSearchController.sSearchTask",
                "search.SLUBResultDetailController.sDetailRequestTask", "account.SignUpStateController.instance",
                "account.model.Credentials.instance", "network.account.AccountController.instance",
                "network.account.AccountInformationsController.sInstance", "network.itemActions.RenewPoster.instance",
                "network.itemActions.StackRequestPoster.instance", "notes.model.NotesDatabaseHelper.notesDatabaseHelper",
                "information.adapter.InformationAdapter.instance"};
        for (String singleton : singletons) {
            setStatic(singleton, null);
        }
        for (String list : new String[]{"search.SLUBSearchController.sListener", "search.SLUBSearchController.sSearchResults",
                "search.SLUBSearchController.activeFacets", "search.SLUBSearchController.availableFacets",
                "search.SLUBResultDetailController.sListener"}) {
            ((Collection<?>) field(list).get(null)).clear();
        }
        setStatic("search.SLUBSearchController.sQuery", "");
        setStatic("search.SLUBSearchController.sState", de.ralrorix.catalog.network.helper.SLUBRequestState.notDefined);
        setStatic("search.SLUBResultDetailController.sState", de.ralrorix.catalog.network.helper.SLUBRequestState.notDefined);
        setStatic("search.SearchActivity.firstOpen", true);
    }

    /** True once the app's task kept in the static field name has finished. */
    public static boolean finished(String name) throws Exception {
        android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) field(name).get(null);
        return task != null && task.getStatus() == android.os.AsyncTask.Status.FINISHED;
    }

    private static Field field(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        Field field = Class.forName("de.ralrorix.catalog." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Runs the main looper until condition holds, while the app's background tasks work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advancing the clock lets the frames run too: layout, scrolling and animations.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return (Class<? extends Activity>) Class.forName(name);
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
