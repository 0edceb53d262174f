/*
 * Hosts a native app inside a full-screen activity and gives the native side Java services it
 * calls into: billing, content URIs, files, clipboard, MIDI ports, dialogs and device queries.
 * Native code picks an action by passing an index into the NativeCommand values to intCommand or
 * stringCommand, which return ints or strings. Touch, key, gamepad and joystick input are turned
 * into native callbacks. Billing runs in steps: connectBilling, then a product-details query and a
 * purchase query, then the purchase handler a. These steps update catalogState, purchaseState,
 * productDetails and price, which the command methods later read.
 */
package com.zennezo.zennezo;

import I.i_2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import r.f_2;
import r.g_2;

/**
 * Implements the gesture, double-tap and system-UI listeners itself, so a single object receives
 * every callback. It also implements f_2, whose method a is the purchase handler defined near the
 * end of the class.
 */
public class ZennezoActivity extends NativeActivity
        implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnSystemUiVisibilityChangeListener, f_2 {

    /**
     * The ordinals of these two enums are returned to native code through GetCatalogState and
     * GetPurchaseState. Reordering the constants changes the numbers native code sees; for
     * example, CatalogState.Present is 3.
     */
    enum CatalogState { Unknown, Retrieving, Failed, Present }
    enum PurchaseState { None, InProgress, Failed, Complete }

    private GestureDetector gestureDetector;
    private ClipboardManager clipboard;
    private MidiDeviceManager midiHelper;
    private Resources resources;
    private BillingClient billingClient;
    /**
     * Null until a details query returns a non-empty list. PerformPurchase refuses to start while
     * it is null.
     */
    private ProductDetails productDetails;
    /**
     * Stays "" until a details query reads the localized price, so GetUnlockPrice returns ""
     * before then.
     */
    private String price = "";
    private CatalogState catalogState = CatalogState.Unknown;
    private PurchaseState purchaseState = PurchaseState.None;

    private static native void onStringInput(String value);
    private static native void onCharInput(String ch);
    private static native void onDoubleTap(float x, float y);
    private static native void loadMidiFile(String file);
    private static native boolean onBillingChanged(String sku, String data, String signature);
    private static native void onJamboxxButton(boolean pressed);
    private static native void onJamboxxMotion(float x, float y, float z);
    private static native void onUserProvidedContentUri(
            String uriString,
            String displayName,
            long size);


    static {
        // bass is loaded before bassmidi, and both before zennezo. Keep this order so each
        // library's dependencies are already present.
        System.loadLibrary("bass");
        System.loadLibrary("bassmidi");
        System.loadLibrary("zennezo");
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    /**
     * Kept in a field so the same runnable object is posted from both the visibility listener and
     * the focus handler.
     */
    private final Runnable hideUiRunnable = () -> hideSystemUi();

    /**
     * Set in onCreate, so getInstance returns null until the first activity has been created.
     */
    private static ZennezoActivity instance;

    public static ZennezoActivity getInstance()
    {
        return instance;
    }

    /**
     * Whether the app holds the permission named key.
     */
    public boolean check(String key)
    {
        // Compares against PERMISSION_GRANTED, so any other result, including denied, gives false.
        return ContextCompat.checkSelfPermission(this, key) == PackageManager.PERMISSION_GRANTED;
    }



    /**
     * Shows a modal dialog requesting text from the user, and sends the
     * callback.
     */

    private void showTextInputDialog(final String currentValue) {

        // Create a text input edit field
        EditText input = new EditText(this);
        // Single-line plain text. The type argument of setKeyboardVisibility does not reach this
        // field.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentValue);
        // Select-all-on-focus makes typing replace the old value, while setSelection places the
        // cursor at the end. currentValue must not be null, because length() is called on it.
        input.setSelectAllOnFocus(true);
        input.setSelection(currentValue.length());

        // Create an alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle("Value:");
        builder.setView(input);
        // Only the OK button forwards text to native code. Cancel and dismissing the dialog send
        // nothing.
        builder.setPositiveButton("OK", (dialog, which) -> { onTextConfirmed(input, dialog, which); });
        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));
        builder.show();
        input.requestFocus();
    }

    private static void cancelDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    private void onTextConfirmed(EditText input, DialogInterface dialog, int which)
    {
        // The EditText is read on the UI thread, and the string is then handed to native code
        // through onStringInput.
        runOnUiThread(() -> sendStringInput(input));
    }

    private static void sendStringInput(EditText input) {
        onStringInput(input.getText().toString());
    }

    /**
     * Commands that native code refers to by their index.
     */
    final NativeCommand[] commands = NativeCommand.values();

    private void clearKeepScreenOn()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * First asks the provider for a real file path through the MediaStore DATA column, and returns
     * it when present. Otherwise it copies the content into a new ".mid" file in the cache
     * directory and returns that file's path. Returns null if the stream cannot be opened or any
     * step throws.
     */
    private String getPathFromContentUri(Uri contentUri)
    {
        String displayName = "song";

        {
                // Any failure here is logged and ignored so that the copy fallback below still
                // runs.
                try (Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null,null, null))
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        String path = cursor.getString(0);
                        if (path != null) return path;
                    }
                }
                catch (Exception ex)
                {
                    Log.e("Zennezo", ex.getMessage(), ex);
                }
        }

        try
        {
            Log.i("Zennezo", "Couldn't determine local path; "
                + "reading content URI into local temporary file: " + contentUri.toString());

            try (InputStream inputStream = getContentResolver().openInputStream(contentUri))
            {
                if (inputStream == null) return null;

                try (Cursor cursor = getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
                {
                    // Takes the display name from the first row. It becomes the temp file prefix
                    // below.
                    if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
                }
                catch (Exception ex)
                {
                    Log.e("Zennezo", ex.getMessage(), ex);
                }

                // File.createTempFile needs a prefix of at least 3 characters, so short or missing
                // names fall back to "song".
                if (displayName == null || displayName.length() < 4) displayName = "song";

                // createTempFile adds a unique part between the prefix and suffix, so repeated
                // opens of the same document never overwrite each other.
                File file = File.createTempFile(displayName, ".mid", getCacheDir());

                try (FileOutputStream outputStream = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[1024];

                    int length = 0;

                    while ((length = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, length);
                }

                Log.i("Zennezo", "Written to " + file.getAbsolutePath());

                return file.getAbsolutePath();
            }
        }
        catch (Exception ex)
        {
            Log.e("Zennezo", ex.getMessage(), ex);

            return null;
        }
    }

    /**
     * Derives a UI scale from the real screen height and clamps it to the range 1.0 to 2.0.
     * Example: 720 high by 1280 wide gives a gcd of 80, so heightUnits is 9. 680 rounded down to a
     * multiple of 9 is 675, so density is 720 / 675 ≈ 1.067. If the system density is 2.0, the two
     * values differ by more than 0.05, so the smaller one, 1.067, is kept.
     */
    public float getScreenDensity() {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // The gcd reduces the screen to its aspect ratio. The ratio's height term sets the step
        // used to round 680 down.
        int gcd = gcd(metrics.heightPixels, metrics.widthPixels);
        int heightUnits = metrics.heightPixels / gcd;
        int expectedHeightPixels = 680;
        float density = (float)metrics.heightPixels / (expectedHeightPixels - (expectedHeightPixels % heightUnits));

        // When the computed value is within 0.05 of the system density it is kept as is. Otherwise
        // the smaller of the two wins, so the UI is never scaled larger than the system would
        // scale it.
        if (!(Math.abs(density - metrics.density) < 0.05f)) density = Math.min(density, metrics.density);


        if (density < 1.0f)
        {
            density = 1.0f;
        }

        if (density > 2.0f)
        {
            density = 2.0f;
        }

        return density;
    }

    private void openBluetoothSettings()
    {
        try
        {
            // A device without a Bluetooth settings screen throws ActivityNotFoundException, which
            // is caught silently so the command has no effect.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
        catch (ActivityNotFoundException ex)
        {

        }
    }

    private int gcd(int x, int y) {
        // Euclid's algorithm. Example: gcd(720, 1280) → gcd(1280, 720) → gcd(720, 560) → gcd(560,
        // 160) → gcd(160, 80) → gcd(80, 0) = 80.
        return (y == 0) ? x : gcd(y, x % y);
    }

    /**
     * path is a content URI string, not a file path. It is opened through openContentUri, and the
     * descriptor is handed to BASSMIDI. Returns the font handle, or 0 when the URI cannot be
     * opened or anything throws.
     */
    public int loadSoundFont(String path)
    {
        try
        {
            int fd = openContentUri(path);

            if (fd == -1) return 0;

            ParcelFileDescriptor fdObj = ParcelFileDescriptor.fromFd(fd);

            int handle = BASSMIDI.BASS_MIDI_FontInit(fdObj, 0);

            // The wrapper is closed right after font initialisation, so the descriptor only has to
            // last for the FontInit call.
            fdObj.close();

            return handle;
        }
        catch (Throwable ex)
        {
            Log.e("Zennezo", ex.getMessage(), ex);

            return 0;
        }
    }

    private static boolean isTextKey(KeyEvent event)
    {
        // Ctrl combinations are treated as shortcuts, not text, so they fall through to the
        // default key handling.
        if (event.isCtrlPressed()) return false;

        // Space is listed separately because isPrintingKey does not cover it.
        return event.isPrintingKey() || event.getKeyCode() == KeyEvent.KEYCODE_SPACE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!isTextKey(event)) return super.onKeyDown(keyCode, event);

        // Text keys are consumed here and never reach the base class. A key with no Unicode
        // mapping would send character 0.
        onCharInput(String.valueOf((char) event.getUnicodeChar()));
        return true;
    }

    /**
     * The device and port integers here pair with the device indices that MidiDeviceManager uses.
     * These methods are implemented in native code.
     */
    public native void onMidiOutput(int device, int status, int data1, int data2);

    public native void onMidiSysExOutput(int device, byte[] data);

    /**
     * Every gesture callback except onDoubleTap is implemented in native code. Their boolean
     * results go back to the GestureDetector.
     */
    public native boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);
    public native void onLongPress(MotionEvent motionEvent);
    public native boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY);
    public native void onShowPress(MotionEvent motionEvent);
    public native boolean onSingleTapUp(MotionEvent event);
    public native boolean onDown(MotionEvent event);
    public native boolean onDoubleTapEvent(MotionEvent event);
    public native boolean onSingleTapConfirmed(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // All touch input goes through the detector, which calls the listener methods above and
        // below on this activity.
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onDoubleTap(MotionEvent event)
    {
        // Only the tap position goes to native code. Returning false leaves the detector to also
        // report onDoubleTapEvent.
        onDoubleTap(event.getX(), event.getY());

        return false;
    }

    /**
     * Activity results, including the document picker started with request code 3, are handled in
     * native code.
     */
    protected native void onActivityResult(int requestCode, int resultCode, Intent resultData);

    /**
     * Answers to ensureStoragePermissions, sent with request code 1, arrive here in native code.
     */
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    private void showToast(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void displayMessage(String message)
    {
        // Can be called from any thread, because the toast is always created on the UI thread.
        runOnUiThread(() -> showToast(message));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before native code calls back through getInstance.
        instance = this;
        resources = getResources();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Passing this twice makes the activity both the context and the gesture listener. The
        // double-tap listener is attached on the next line.
        gestureDetector = new GestureDetector(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        // midiHelper is created once here and closed in onDestroy. The MIDI commands in intCommand
        // call into it.
        midiHelper = new MidiDeviceManager(this);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        // Hides the system bars right away, and again each time they reappear or focus returns.
        hideSystemUi();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        // The bars showing again are hidden again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) handler.post(hideUiRunnable);
    }

    private void hideSystemUi()
    {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing these flags,
        // and the layout flags keep the content drawn under the bar areas.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);

        // Losing focus does nothing. Regaining it reapplies the hidden state.
        if (focus) handler.post(hideUiRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // MIDI ports are closed before the base class tears down the activity and its native side.
        midiHelper.close();
        super.onDestroy();
    }



    /**
     * Turns the current ACTION_VIEW intent into something native code can load: a file path, a
     * full network or "zennezo" URI string, or a local path for a content URI. Returns null for
     * any other action, a missing URI or scheme, or any other scheme.
     */
    public String getIntentPath()
    {
        Intent intent = getIntent();

        if (intent == null) return null;

        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;

        Uri uri = intent.getData();

        if (uri == null) return null;

        String scheme = uri.getScheme();

        if (scheme == null) return null;

        switch (scheme)
        {
            case "file":
                ensureStoragePermissions();
                // A file URI's path component is used directly as a local path.
                return intent.getData().getPath();

            case "http":
            case "https":
            case "ftp":
            case "ftps":
            case "zennezo":
                // Network and "zennezo" URIs are passed through whole, as the full data string.
                return intent.getDataString();

            case "content":
                ensureStoragePermissions();
                // May return a temp copy in the cache directory, or null if reading the content
                // fails.
                return getPathFromContentUri(intent.getData());

            default:
                return null;
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // getIntentPath reads getIntent(), so the new intent must be stored first, or the intent
        // that launched the activity would be loaded again.
        setIntent(newIntent);

        String path = getIntentPath();

        if (path != null) loadMidiFile(path);
    }

    public void ensureStoragePermissions()
    {
        final String[] permissions =
        {
              Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Only the write permission is checked, but both read and write are requested together,
        // with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Runs the numbered command and returns its integer result. An index outside the commands
     * array returns 0, and so does every command that only breaks out of the switch. nParamInt is
     * only used as the port index for the four MIDI open and close commands.
     */
    public int intCommand(int command, int nParamInt)
    {
        if (command < 0 || command >= commands.length) return 0;

        switch (commands[command])
        {
            case LaunchAppRating:
                try
                {
                    // The "market" scheme opens the store page for this package. A device with no
                    // handler ends in the silent catch below.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));

                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {

                }
                catch (Exception ex)
                {
                    Log.e("Zennezo", ex.getMessage(), ex);
                }
                break;

            case ShowBluetoothSettings:
                openBluetoothSettings();
                break;

            case HasFileManagerPermissions:
                // Always reports that the permission is held, without checking.
                return 1;

            case HasBluetooth:
                // Bluetooth LE is the way to MIDI over Bluetooth.
                return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 1 : 0;

            case ShowAllFilesPermissions:
                try
                {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
                catch (ActivityNotFoundException ex)
                {

                }
                break;

            case ReduceMotion:
                float scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
                // A duration scale below 0.1 counts as reduced motion. For example, 0 (animations
                // off) gives 1. If the setting is absent, the default 1f gives 0.
                return scale < 0.1f ? 1 : 0;

            case CloseMidiInput:
                midiHelper.closeInputPort(nParamInt);
                break;

            case CloseMidiOutput:
                midiHelper.closeOutputPort(nParamInt);
                break;

            case OpenMidiInput:
                midiHelper.openInputPort(nParamInt);
                break;

            case OpenMidiOutput:
                midiHelper.openOutputPort(nParamInt);
                break;

            case LowInternalSpace:
            {
                // The threshold is 5 * 1024 * 1024 = 5,242,880 usable bytes in internal storage.
                return getFilesDir().getUsableSpace() < 5 * 1024 * 1024 ? 1 : 0;
            }

            // Starts an asynchronous billing setup. Its progress shows up later through
            // GetCatalogState, not through this return value.
            case RetrieveInAppCatalog:
                connectBilling();
                break;

            case IsBillingAvailable:
                return isPlayServicesAvailable() ? 1 : 0;

            case GetPurchaseState:
                return purchaseState.ordinal();

            case GetCatalogState:
                return catalogState.ordinal();

            case ResetAppStoreErrors:
            {
                // The failure flags are read before the states are reset, so a reconnect happens
                // only if something had actually failed.
                boolean catalogFailed = catalogState == CatalogState.Failed;
                boolean purchaseFailed = purchaseState == PurchaseState.Failed;

                if (catalogState == CatalogState.Failed) catalogState = CatalogState.Unknown;
                if (purchaseState == PurchaseState.Failed) purchaseState = PurchaseState.None;

                if (catalogFailed || purchaseFailed) connectBilling();
                break;
            }

            case PerformPurchase:
            {
                // A second purchase cannot start while one is pending or after one has completed.
                if (purchaseState == PurchaseState.Complete ||
                    purchaseState == PurchaseState.InProgress) return 0;

                if (productDetails == null) return 0;

                if (!isPlayServicesAvailable()) return 0;

                // Clears an earlier Failed state before launching the flow.
                purchaseState = PurchaseState.None;

                List<BillingFlowParams.ProductDetailsParams> productList = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.a()
                                .setProductDetails(productDetails)
                                .a());

                final BillingResult responseCode = billingClient.launchBillingFlow(
                        this,
                        BillingFlowParams.a()
                                .setProductDetailsParamsList(productList)
                                .a());

                // A launch that does not return OK leaves purchaseState at None and returns 0. The
                // result of the purchase itself comes later through a.
                if (responseCode.b() != BillingResponseCode.OK)
                {
                    Log.w("Zennezo", responseCode.a());
                    return 0;
                }

                // InProgress until a reports the outcome. Returns 1 only when the billing flow was
                // launched.
                purchaseState = PurchaseState.InProgress;
                return 1;
            }

            case EnumeratePastFileRequests:
            {
                List<UriPermission> list = getContentResolver().getPersistedUriPermissions();

                // Each URI the app still has persisted access to is reported to native code with
                // its name and size.
                if (list == null) break;

                for (UriPermission permission : list)
                {
                    handlePersistedUri(permission.getUri());
                }

                break;
            }

            case AskUserForPathToMediaFile:
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Several documents may be picked at once. The selection comes back in
                // onActivityResult with request code 3.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("*/*");

                startActivityForResult(intent, 3);

                break;
            }
        }

        return 0;
    }

    private void handlePersistedUri(Uri uri)
    {
        if (uri == null) return;

        ContentResolver resolver = getContentResolver();

        // Takes the read grant again so access persists, then reads the details. If the details
        // cannot be read, nothing is reported.
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ContentUriDetails details = getContentUriDetails(uri.toString());

        if (details == null) return;

        onUserProvidedContentUri(uri.toString(), details.displayName, details.size);
    }

    /**
     * Holds the name and byte size read from the first row of a provider query.
     */
    public static class ContentUriDetails
    {
        public String displayName;
        public long size;
    }

    /**
     * Reads only the first row. The provider must supply both DISPLAY_NAME and SIZE columns and a
     * row, or null is returned.
     */
    public ContentUriDetails getContentUriDetails(String path)
    {
        if (path == null) return null;

        Uri uri = Uri.parse(path);

        ContentResolver resolver = getContentResolver();

        // A null projection asks for all columns. The columns are then looked up by name.
        try (Cursor cursor = resolver.query(uri, null, null, null, null, null))
        {
            if (cursor == null) return null;

            ContentUriDetails details = new ContentUriDetails();

            // The result of moveToFirst is not checked. If there is no row, the reads below throw,
            // and the catch turns that into null.
            cursor.moveToFirst();

            details.displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            details.size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));

            return details;
        }
        catch (Exception ex)
        {
            Log.e("Zennezo", ex.getMessage(), ex);

            return null;
        }
    }

    public void launchBrowser(String uri)
    {
        try
        {
            // Any URI string is opened with ACTION_VIEW. If no app can handle it, the exception is
            // only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e("Zennezo", ex.getMessage(), ex);
        }
    }

    /**
     * Opens the URI read-only and returns a raw file descriptor number. detachFd transfers
     * ownership of that descriptor to the caller, who must close it. Returns -1 for a null or
     * empty string, or when opening fails.
     */
    public int openContentUri(String uriString)
    {
        if (uriString == null || uriString.isEmpty()) return -1;

        try
        {
            ContentResolver resolver = getContentResolver();

            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(uriString), "r");

            return descriptor.detachFd();
        }
        catch (Throwable ex)
        {
            Log.e("Zennezo", ex.getMessage(), ex);

            return -1;
        }
    }

    private void connectBilling()
    {
        // An existing client gets b() called on it before a new client replaces it, so each call
        // starts from a freshly built client.
        if (billingClient != null) billingClient.b();

        catalogState = CatalogState.Retrieving;

        // This activity is passed to d(...), which is how the purchase handler a on this class
        // gets attached.
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .d(this)
                .b()
                .a();

        billingClient.h(
                new r.c_2() {
                    @Override
                    public void a() {
                        // The a() callback of this listener puts the catalog state back to
                        // Unknown, so ResetAppStoreErrors alone will not reconnect. Native code
                        // has to issue RetrieveInAppCatalog again.
                        catalogState = CatalogState.Unknown;
                    }

                    @Override
                    public void b(BillingResult setupResult) {
                        // The b(...) callback carries the setup result into the catalog query.
                        queryProductDetails(setupResult);
                    }
                });
    }

    /**
     * If setup did not return OK, the catalog is marked Failed. Otherwise it requests details for
     * the single "unlock_android" product and, at the same time, asks for existing purchases.
     */
    private void queryProductDetails(BillingResult setupResult)
    {
        if (setupResult.b() != BillingResponseCode.OK)
        {
            catalogState = CatalogState.Failed;
            Log.w("Zennezo", setupResult.a());
            return;
        }

        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.a()
                        .b("unlock_android")
                        .c(BillingClient.ProductType.INAPP)
                        .a()
        );

        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.a()
                        .setProductList(
                                productList)
                        .a(),
                (billingResult, productDetailsList) -> {
                    queryProductDetails(setupResult, billingResult, productDetailsList);
                }
        );

        // Called right after the details request is queued, without waiting for it. Past purchases
        // are then handled by a, possibly before the price is known.
        queryPurchases();
    }

    private static void onAcknowledged(
            BillingResult billingResult)
    {

    }

    /**
     * Handles the details response. The catalog becomes Present only when the result is OK, the
     * list is not empty and the price can be read. Any of these failing marks it Failed.
     */
    private void queryProductDetails(
            BillingResult setupResult,
            BillingResult billingResult,
            List<ProductDetails> productDetailsList)
    {
        if (billingResult.b() != BillingResponseCode.OK)
        {
            catalogState = CatalogState.Failed;
            Log.w("Zennezo", setupResult.a());
        }
        else
        {
            if (productDetailsList.isEmpty())
            {
                catalogState = CatalogState.Failed;
            }
            else
            {
                // Only the first product is kept. The query asked for a single product.
                productDetails = productDetailsList.get(0);

                try
                {
                    price = productDetails.a().a();
                }
                catch (Throwable ex)
                {
                    catalogState = CatalogState.Failed;
                    Log.e("Zennezo", "Couldn't get localized price.", ex);
                    return;
                }

                // Reached only after price has been set successfully.
                catalogState = CatalogState.Present;
            }
        }
    }


    private boolean isPlayServicesAvailable()
    {
        // Integer result of the availability check on the application context.
        int result = i_2.k().e(getApplicationContext());
        // 0 is the success result
        return result == 0;
    }

    public boolean writeClipboard(String string)
    {
        if (clipboard == null) return false;

        // The clip has no label. The method returns false only when the clipboard service was
        // unavailable in onCreate.
        ClipData data = ClipData.newPlainText(null, string);
        clipboard.setPrimaryClip(data);

        return true;
    }

    /**
     * Formats a Unix time in seconds with the device's short date pattern. Example: 86,400 seconds
     * becomes 86,400,000 milliseconds before formatting. When localTime is false, the formatter
     * uses UTC instead of the device time zone.
     */
    public String toShortDate(long seconds, boolean localTime)
    {
        long milliseconds = seconds * 1000;
        Context ctx = getApplicationContext();
        DateFormat formatter = android.text.format.DateFormat.getDateFormat(ctx);

        if (!localTime)
        {
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return formatter.format(milliseconds);
    }

    /**
     * Returns the string result of the numbered command. An index outside the commands array, a
     * command not listed here, and an empty clipboard all return "".
     */
    public String stringCommand(int commandIndex)
    {
        if (commandIndex < 0 || commandIndex >= commands.length) return "";

        switch (commands[commandIndex])
        {
            case GetUnlockPrice:
                return price;

            case GetDeviceModelName:
                // Five build fields joined by ", ", in this order: manufacturer, brand, model,
                // device, product.
                return Build.MANUFACTURER + ", " + Build.BRAND + ", " + Build.MODEL + ", " + Build.DEVICE + ", " + Build.PRODUCT;

            case GetExternalStoragePath:
            {
                final File externalDir = Environment.getExternalStorageDirectory();
                return externalDir != null ? externalDir.getPath() : "";
            }


            case GetExternalFilesPath:
            {
                final File externalDir = getExternalFilesDir(null);
                // This path ends with "/zennezo/", with a trailing slash, and the folder is not
                // created here. GetInternalFilesPath below creates its folder and returns a path
                // without the slash.
                return externalDir != null ? externalDir.getPath() + "/zennezo/" : "";
            }


            case GetInternalFilesPath:
            {
                File filesDir = getFilesDir();
                // Unlike the other cases, a missing files directory throws instead of returning
                // "".
                if (filesDir == null) throw new RuntimeException("getFilesDir is null.");
                File dataDir = new File(filesDir, "zennezo");
                Log.i("Zennezo", "Zennezo data folder using: " + dataDir.getAbsolutePath());

                try
                {
                    // A mkdirs failure is only logged. The path is returned either way.
                    if (!dataDir.exists()) dataDir.mkdirs();
                }
                catch (Throwable ex)
                {
                    Log.e("Zennezo", "Had trouble with getFilesDir and mkdirs", ex);
                }

                return dataDir.getAbsolutePath();
            }


            case ShowLegalInformation:
            {
                // Opens ReadmeActivity as a side effect and returns "".
                startActivity(new Intent(this, ReadmeActivity.class));
                return "";
            }


            case ReadClipboard:
            {
                if (clipboard == null) break;

                ClipData primaryClipData = clipboard.getPrimaryClip();

                if (primaryClipData == null || primaryClipData.getItemCount() == 0) break;

                // Only the first clip item is read. coerceToText turns non-text items, such as
                // URIs, into text.
                CharSequence charSequence = primaryClipData.getItemAt(0).coerceToText(getBaseContext());

                return charSequence != null ? charSequence.toString() : "";
            }


            case GetLanguage:
                // Two- or three-letter language code of the default locale, for example "en".
                return Locale.getDefault().getLanguage();
        }

        return "";
    }

    public void dumpJniStats()
    {
    }


    public void setSleepMode(boolean on)
    {
        // on means the device may sleep, so it clears FLAG_KEEP_SCREEN_ON. Window flags are
        // changed on the UI thread.
        if (on) runOnUiThread(this::clearKeepScreenOn);
        else runOnUiThread(this::keepScreenOn);
    }


    public void setKeyboardVisibility(boolean visible, String currentValue, int type)
    {
        // Only a request to show does anything: it opens the text dialog with the current value. A
        // request to hide does nothing.
        if (visible) runOnUiThread(() -> showTextInputDialog(currentValue));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Both source bits must be set, and only the A button is watched. Down and up become
        // pressed true and false.
        if ((event.getSource() & (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_GAMEPAD))
                ==
                (InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_GAMEPAD)
                &&
                event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                onJamboxxButton(true);
            }
            else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                onJamboxxButton(false);
            }
        }

        // The event still goes to the base class, so the A button also gets the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        float x = 0;
        float y = 0;
        float z = 0;

        // Only joystick-class move events are inspected. Other events go straight to the base
        // class.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
            &&
            event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int flags = 0;
            InputDevice device = event.getDevice();

            for (InputDevice.MotionRange range : device.getMotionRanges())
            {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) continue;

                int axis = range.getAxis();

                float value = event.getAxisValue(axis);

                // Each axis sets one bit: X=1, Y=2, Z=4, RX=8, and any other joystick axis sets
                // 16. The X, Y and Z values are kept.
                if (axis == MotionEvent.AXIS_X) { flags |= 1; x = value; }
                else if (axis == MotionEvent.AXIS_Y) { flags |= 2; y = value; }
                else if (axis == MotionEvent.AXIS_Z) { flags |= 4; z = value; }
                else if (axis == MotionEvent.AXIS_RX) flags |= 8;
                else flags |= 16;
            }

            // Forwards only when the device has exactly X, Y, Z and RX joystick axes. A device
            // with an extra axis reaches 31, and one without Z reaches 11, so neither is
            // forwarded. The arguments go out in the order x, z, y.
            if (flags == 15) onJamboxxMotion(x, z, y);
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Purchase handler, used both for live updates and for queryPurchases results. State starts at
     * None and ends as Failed, InProgress (pending), Complete, or None when no matching purchase
     * was accepted.
     */
    @Override
    public void a(
            BillingResult billingResult,
            List list) {
        purchaseState = PurchaseState.None;

        if (billingResult.b() != BillingResponseCode.OK || list == null)
        {
            purchaseState = PurchaseState.Failed;
            return;
        }

        // The raw list is cast to Purchase elements.
        for (Purchase purchase : (List<Purchase>) list)
        {
            // A purchase matches only when b() equals the package id string and c() contains the
            // same "unlock_android" string used in the catalog query.
            if (purchase.b().equals("com.zennezo.zennezo") &&
                    purchase.c().contains("unlock_android"))
            {
                if (purchase.d() == Purchase.PurchaseState.PENDING)
                {
                    purchaseState = PurchaseState.InProgress;
                }
                else if ( purchase.d() == Purchase.PurchaseState.PURCHASED)
                {
                    // Native code receives three fields of the purchase. Its boolean result
                    // decides whether the purchase counts. On false, the loop continues and the
                    // state does not become Complete.
                    if (onBillingChanged(purchase.a(), purchase.f(), purchase.e()))
                    {
                        // When g() is false, billingClient.a is called with a value built from
                        // e(). Its result goes to onAcknowledged.
                        if (!purchase.g())
                        {
                            billingClient.a(r.a_2.b().b(purchase.e()).a(),
                                    (result) -> onAcknowledged(result));
                        }

                        purchaseState = PurchaseState.Complete;
                        // The first accepted purchase ends the loop, so later entries cannot
                        // overwrite Complete.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only when a client exists and its c() check passes. Otherwise nothing is queried and
     * purchaseState is left unchanged.
     */
    private void queryPurchases() {
        if (billingClient != null && billingClient.c()) {
            billingClient.g(
                    g_2.a()
                            .b(
                                    BillingClient.ProductType.INAPP).a(),
                    (billingResult, list) -> {
                        // Results go through the same handler as live purchase updates, so both
                        // paths update purchaseState the same way.
                        a(billingResult, list);
                    }
            );
        }
    }
}
