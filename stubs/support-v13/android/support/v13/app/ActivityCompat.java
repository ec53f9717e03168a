/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves at any version: the
 * permission helpers the app calls come from support-v4's ActivityCompat, which it extends.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
