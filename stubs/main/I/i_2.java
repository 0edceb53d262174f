package I;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Play services' availability check: 0 (available) when the Play services package is
 * installed on the device, else 1 (missing).
 */
public class i_2 {
    private static final i_2 instance = new i_2();

    public static i_2 k() {
        return instance;
    }

    /**
     * Returns only 0 or 1; the package's version is never checked.
     */
    public int e(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return 1;
        }
    }
}
