/*
 * Drives ZennezoActivity's numbered commands and helper methods under Robolectric and checks what
 * they return, which screens they start and what reaches the engine. Commands are chosen by
 * NativeCommand ordinal and run through intCommand or stringCommand. The Engine.Zennezo shadow
 * captures engine calls into the shared Engine.calls list, which is cleared before each test. A
 * small Songs content provider answers file queries, so file enumeration can be read back as names
 * and sizes.
 */
package com.zennezo.zennezo;

import static com.zennezo.zennezo.NativeCommand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Zennezo.class)
public class CommandsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly launched
     * activity.
     */
    private final ZennezoActivity a = ZennezoActivityTest.launch();

    /**
     * Every query, whatever its URI, returns one row holding a display name of song.mid and a size
     * of 1234, the two columns a file's details are read from.
     */
    public static class Songs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public MatrixCursor query(Uri u, String[] p, String s, String[] sa, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { "song.mid", 1234L });
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] sa) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
    }

    @Before
    public void clear() {
        // The list is static and shared by every shadow, so calls from earlier tests would
        // otherwise remain in it.
        Engine.calls.clear();
    }

    private int run(NativeCommand c) { return a.intCommand(c.ordinal(), 0); }

    private String text(NativeCommand c) { return a.stringCommand(c.ordinal()); }

    /**
     * Pops the next started activity intent, so checks must follow the order in which the screens
     * were started.
     */
    private void assertStarted(String action, String data) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    @Test
    public void infoCommandsDescribeTheDevice() {
        File data = new File(a.getFilesDir(), "zennezo");
        assertEquals(Locale.getDefault().getLanguage(), text(GetLanguage));
        assertEquals(data.getAbsolutePath(), text(GetInternalFilesPath));
        // Once the path has been asked for, the directory exists.
        assertTrue(data.isDirectory());
        assertTrue(text(GetExternalFilesPath).endsWith("/zennezo/"));
        assertFalse(text(GetExternalStoragePath).isEmpty());
        assertTrue(text(GetDeviceModelName).contains(Build.MODEL));
        // ReduceMotion reports 1 when the animator duration scale is 0 and reports 0 when the
        // scale is 1.
        for (int scale = 0; scale < 2; scale++) {
            Settings.Global.putFloat(a.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, scale);
            assertEquals(1 - scale, run(ReduceMotion));
        }
        // The low-space flag is 1 exactly when usable space is under 5 << 20, that is 5,242,880
        // bytes.
        assertEquals(a.getFilesDir().getUsableSpace() < 5 << 20 ? 1 : 0, run(LowInternalSpace));
        assertEquals(1, run(HasFileManagerPermissions));
        // HasBluetooth follows the Bluetooth LE system feature in both states.
        for (int has = 0; has < 2; has++) {
            shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, has == 1);
            assertEquals(has, run(HasBluetooth));
        }
        // One below the first ordinal and one past the last are both answered with 0 and an empty
        // string, not an exception.
        for (int bad : new int[] { -1, NativeCommand.values().length }) {
            assertEquals(0, a.intCommand(bad, 0));
            assertEquals("", a.stringCommand(bad));
        }
    }

    @Test
    public void clipboardGivesBackWhatWasWritten() {
        // An empty clipboard reads as an empty string.
        assertEquals("", text(ReadClipboard));
        a.writeClipboard("x");
        assertEquals("x", text(ReadClipboard));
    }

    @Test
    public void legalInformationShowsTheReadme() {
        // The command returns nothing; its effect is the started readme screen, which is built
        // here from that same intent.
        assertEquals("", text(ShowLegalInformation));
        Intent started = shadowOf(a).getNextStartedActivity();
        ReadmeActivity readme = Robolectric.buildActivity(ReadmeActivity.class, started).setup().get();
        String shown = ((TextView) readme.findViewById(ViewIds.textViewId)).getText().toString();
        // The text must contain the heading words but no literal h1 tag, so the HTML is rendered
        // rather than shown as markup. The message argument prints the text if the check fails.
        assertTrue(shown, shown.contains("Legal information") && !shown.contains("<h1>"));
        assertTrue((readme.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void otherScreensAreStarted() {
        // Each command's intent is checked right after it runs, because assertStarted pops intents
        // in order.
        run(LaunchAppRating);
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.zennezo.zennezo");
        run(ShowBluetoothSettings);
        assertStarted(Settings.ACTION_BLUETOOTH_SETTINGS, null);
        run(ShowAllFilesPermissions);
        assertStarted(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:com.zennezo.zennezo");
        a.launchBrowser("https://example.com/");
        assertStarted(Intent.ACTION_VIEW, "https://example.com/");
    }

    @Test
    public void pickedFilesReachTheEngine() {
        run(AskUserForPathToMediaFile);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The picker asks for any type, openable documents only, several at once, under request
        // code 3.
        assertEquals(3, pick.requestCode);

        Robolectric.setupContentProvider(Songs.class, "songs");
        Uri uri = Uri.parse("content://songs/1");
        // The grant is persisted first; EnumeratePastFileRequests then passes the URI to the
        // engine with the name and size read from the provider.
        a.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        run(EnumeratePastFileRequests);
        assertEquals(List.of("onUserProvidedContentUri(content://songs/1, song.mid, 1234)"), Engine.calls);
        // Reading the same URI directly gives the same details.
        var details = a.getContentUriDetails(uri.toString());
        assertEquals("song.mid", details.displayName);
        assertEquals(1234, details.size);
    }

    @Test
    public void helpersGiveDensityDatesAndToasts() {
        // With these display values, the density is expected to be 1.6 within 1e-4.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        display.setDensity(2.625f);
        assertEquals(1.6f, a.getScreenDensity(), 1e-4);

        var format = android.text.format.DateFormat.getDateFormat(a);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 86400 seconds is one day after the epoch; with false, the result matches the date
        // formatted in UTC.
        assertEquals(format.format(86400_000L), a.toShortDate(86400, false));
        // The default zone is saved here and restored in finally, so later tests see the zone they
        // started with.
        TimeZone zone = TimeZone.getDefault();
        try {
            // UTC+14 (Kiritimati was UTC-10:40 in 1970): 23:00 on 2 Jan UTC is 3 Jan there.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // With true, the date follows the default zone; with false it follows UTC, so here the
            // two strings differ.
            String local = android.text.format.DateFormat.getDateFormat(a).format(169200_000L);
            assertEquals(local, a.toShortDate(169200, true));
            assertNotEquals(local, a.toShortDate(169200, false));
        } finally {
            TimeZone.setDefault(zone);
        }

        a.displayMessage("hi");
        // The toast is posted to the main looper, which must be idled before the latest toast has
        // any text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }
}
