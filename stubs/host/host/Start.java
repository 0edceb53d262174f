package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zennezo.zennezo.ZennezoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The app's start under Robolectric (the host's part, no more): the launcher intent, or a VIEW
 * intent for the file that -Dzennezo.file names, resolved through the manifest as Android does; the
 * screen goes through create, start and resume, and the answers to the engine's first calls are
 * printed. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("zennezo.file", "");
        Intent intent = file.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());

        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        System.out.println(screen.getSimpleName() + " created for " + intent);
        controller.start().postCreate(null).resume().visible();
        System.out.println(screen.getSimpleName() + " resumed");

        ZennezoActivity activity = (ZennezoActivity) controller.get();
        System.out.println("getIntentPath(): " + activity.getIntentPath());
        // 1 is GetInternalFilesPath's index in the engine's commands.
        System.out.println("GetInternalFilesPath: " + activity.stringCommand(1));
    }
}
