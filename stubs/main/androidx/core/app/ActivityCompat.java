package androidx.core.app;

import android.app.Activity;

/**
 * Replacement for AndroidX's ActivityCompat: only the permission request, which is the activity's
 * own from API 23 on.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
