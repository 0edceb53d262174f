/*
 * Checks the billing side of ZennezoActivity through its numbered commands: whether billing is
 * available, the in-app catalog and unlock price, the purchase state, and when a reset retries.
 * The BillingClient's static catalog and purchases lists decide what the store answers, and they
 * are emptied before and after every test. Play services presence is set by adding or removing its
 * package in the shadow package manager. Two further tests cover sound font loading and the
 * storage permission request.
 */
package com.zennezo.zennezo;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String APP = "com.zennezo.zennezo", UNLOCK = "unlock_android";
    private static final int CATALOG_FAILED = 2, CATALOG_PRESENT = 3; // ZennezoActivity.CatalogState
    private static final int PURCHASE_NONE = 0, PURCHASE_IN_PROGRESS = 1, PURCHASE_FAILED = 2; // .PurchaseState

    private ZennezoActivity activity;

    @Before
    @After
    public void clearStore() {
        BillingClient.catalog.clear();
        BillingClient.purchases.clear();
    }

    private int run(NativeCommand command) {
        return activity.intCommand(command.ordinal(), 0);
    }

    /**
     * Billing availability follows whether this package is installed.
     */
    private void playServices(boolean installed) {
        if (!installed) {
            shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void catalogFollowsTheStoreAndResetRetriesOnlyAfterAFailure() {
        activity = ZennezoActivityTest.launch();
        // Without Play services billing is unavailable; installing it turns the answer to 1.
        assertEquals(0, run(NativeCommand.IsBillingAvailable));
        playServices(true);
        assertEquals(1, run(NativeCommand.IsBillingAvailable));

        // With an empty catalog, retrieval fails and the price is an empty string.
        run(NativeCommand.RetrieveInAppCatalog);
        assertEquals(CATALOG_FAILED, run(NativeCommand.GetCatalogState));
        assertEquals("", activity.stringCommand(NativeCommand.GetUnlockPrice.ordinal()));

        BillingClient.catalog.add(new ProductDetails(UNLOCK, "€4.99"));
        // After a failure the reset retries, and this time it finds the product and its price.
        run(NativeCommand.ResetAppStoreErrors);
        assertEquals(CATALOG_PRESENT, run(NativeCommand.GetCatalogState));
        assertEquals("€4.99", activity.stringCommand(NativeCommand.GetUnlockPrice.ordinal()));

        // Nothing failed: no reconnect, so the emptied catalog is not seen.
        BillingClient.catalog.clear();
        run(NativeCommand.ResetAppStoreErrors);
        assertEquals(CATALOG_PRESENT, run(NativeCommand.GetCatalogState));
    }

    @Test
    public void purchaseIsRefusedUntilPossibleAndEndsUnpaid() {
        activity = ZennezoActivityTest.launch();
        playServices(true);
        // No product details have been retrieved yet, so the purchase is refused with 0.
        assertEquals(0, run(NativeCommand.PerformPurchase)); // no product details

        BillingClient.catalog.add(new ProductDetails(UNLOCK, "€4.99"));
        run(NativeCommand.RetrieveInAppCatalog);
        playServices(false);
        // Details alone are not enough; Play services must be present as well.
        assertEquals(0, run(NativeCommand.PerformPurchase));
        playServices(true);
        assertEquals(1, run(NativeCommand.PerformPurchase));
        assertEquals(PURCHASE_IN_PROGRESS, run(NativeCommand.GetPurchaseState));
        // A second purchase while one is still in progress is refused.
        assertEquals(0, run(NativeCommand.PerformPurchase));

        // Running the posted work ends the purchase unpaid, in the failed state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PURCHASE_FAILED, run(NativeCommand.GetPurchaseState));

        // The failed purchase makes the reset reconnect, which now finds the catalog empty.
        BillingClient.catalog.clear();
        run(NativeCommand.ResetAppStoreErrors);
        assertEquals(PURCHASE_NONE, run(NativeCommand.GetPurchaseState));
        assertEquals(CATALOG_FAILED, run(NativeCommand.GetCatalogState));
    }

    @Test
    public void onlyOurPendingPurchaseCountsAndTheEngineRefusesAPaidOne() {
        activity = ZennezoActivityTest.launch();
        // A paid purchase for this package, and a pending one for another package.
        BillingClient.purchases.add(new Purchase(UNLOCK, APP, Purchase.PurchaseState.PURCHASED, "sig", "data", false));
        BillingClient.purchases.add(new Purchase(UNLOCK, "other.app", Purchase.PurchaseState.PENDING, "s", "d", false));
        run(NativeCommand.RetrieveInAppCatalog);
        // Neither purchase moves the state off none.
        assertEquals(PURCHASE_NONE, run(NativeCommand.GetPurchaseState));

        // a is given an OK result with a pending purchase for this package; the state then reads
        // in progress.
        activity.a(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                List.of(new Purchase(UNLOCK, APP, Purchase.PurchaseState.PENDING, "s", "d", false)));
        assertEquals(PURCHASE_IN_PROGRESS, run(NativeCommand.GetPurchaseState));
    }

    @Test
    public void soundFontLoadingFailsToNoHandle() throws Exception {
        activity = ZennezoActivityTest.launch();
        File font = new File(activity.getCacheDir(), "a.sf2"), other = new File(activity.getCacheDir(), "a.txt");
        // Both files start with a RIFF header; the form type of one is sfbk and of the other WAVE.
        Files.write(font.toPath(), "RIFF\4\0\0\0sfbk".getBytes("ISO-8859-1"));
        Files.write(other.toPath(), "RIFF\4\0\0\0WAVE".getBytes("ISO-8859-1"));

        // On the JVM, ParcelFileDescriptor.detachFd throws InaccessibleObjectException (java.io not
        // opened to Robolectric), so only the failure path is reachable: 0 for both.
        assertEquals(0, activity.loadSoundFont(Uri.fromFile(font).toString()));
        assertEquals(0, activity.loadSoundFont(Uri.fromFile(other).toString()));
    }

    @Test
    public void storagePermissionsAreAskedOnlyWhenNotGranted() {
        activity = ZennezoActivityTest.launch();
        ShadowActivity shadow = shadowOf(activity);
        // check reports the write permission as not granted before any grant.
        assertFalse(Logger.check(WRITE_EXTERNAL_STORAGE));

        shadow.grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertTrue(Logger.check(WRITE_EXTERNAL_STORAGE));
        activity.ensureStoragePermissions();
        // With both permissions granted, nothing is requested.
        assertNull(shadow.getLastRequestedPermission());

        shadow.denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.ensureStoragePermissions();
        // Once write is denied, read and write are requested together under request code 1.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }
}
