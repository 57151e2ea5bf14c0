package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.App;
import com.alvavex.svenbenny.StandIn;
import com.alvavex.svenbenny.mibkit.ContentFragment;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.store.BillingManager;
import com.alvavex.svenbenny.store.StandInBillingProvider;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.jnlcom.FFANewHorizons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssueManagerTest {
    /**
     * Application context, used to read the shared preferences that the code under test writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static IssueManager manager() {
        return IssueManager.getInstance();
    }

    /**
     * Every lookup here passes 0 as the second argument; it yields null once a product has left
     * the list, which issuesOutOfTheListAreUnpackedAndExpireWithoutTheReaderService relies on.
     */
    private static ProductInfo product(long id) {
        return manager().products.find(id, 0);
    }

    /** Clicks a product's action in a product row, as the issues screen shows it. */
    private static void click(Activity activity, ProductInfo product, int action) throws InterruptedException {
        // The row is inflated into a throwaway parent without being attached and then bound the
        // way the issues screen binds it, so the click runs the real handler.
        View row = LayoutInflater.from(activity).inflate(R.layout.product_row, new FrameLayout(activity), false);
        ProductAdapter.bind(row, product);
        row.findViewById(action).performClick();
        // The condition is already true; as after every click in these tests, this gives
        // StandIn.waitFor its turn before the caller asserts.
        StandIn.waitFor(() -> true);
    }

    @Test
    public void libraryIsListedWithTheDeviceIssuesAndExpiredIssuesLeave() throws Exception {
        App.services();
        // Issues 101 and 777 stay; 103 expires and is also set as the last opened issue and given
        // a favorite, so its removal has to clear both preference entries.
        App.deviceIssue(101);
        App.deviceIssue(777);
        File expired = App.deviceIssue(103);
        app.getSharedPreferences(ContentFragment.PREFS, 0).edit().putString("issue", expired.getAbsolutePath()).apply();
        app.getSharedPreferences(ContentFragment.FAVORITES, 0).edit().putStringSet(expired.getAbsolutePath(), Collections.singleton("1")).apply();
        App.launch();
        // The expired folder being deleted is the sign that the library load has been processed.
        StandIn.waitFor(() -> !expired.exists());

        assertEquals(4, product(101).status);
        assertEquals("Spring Harvest", product(101).title);
        assertEquals(0, product(102).status);
        // 777 is not in the backend library but stays listed at 4 because its folder is on the
        // device.
        assertEquals(4, product(777).status);
        assertEquals(0, product(103).status);
        assertNull(app.getSharedPreferences(ContentFragment.PREFS, 0).getString("issue", null));
        assertFalse(app.getSharedPreferences(ContentFragment.FAVORITES, 0).contains(expired.getAbsolutePath()));
        // A single expired issue gives the singular message as a toast.
        assertEquals(app.getString(R.string.expired_issues_dialog_message_sing), ShadowToast.getTextOfLatestToast());
        assertEquals(101, manager().getFeaturedProduct().productId);
        assertEquals(201, manager().getOwnedProducts().get(0).productId);
        // The load leaves a badge count of 4 under "Badge New"; badgeAndUnreadMarksDropOnAction
        // sees it fall to 3 after reading.
        assertEquals(4, app.getSharedPreferences("Badge New", 0).getInt("Badge Count", 0));
    }

    /**
     * Collects exceptions that EventBus reports through SubscriberExceptionEvent, so a subscriber
     * that throws fails the test instead of passing unnoticed.
     */
    public static class Failures {
        final List<Throwable> thrown = new ArrayList<>();

        public void onEvent(SubscriberExceptionEvent event) {
            thrown.add(event.throwable);
        }
    }

    @Test
    public void issuesOutOfTheListAreUnpackedAndExpireWithoutTheReaderService() throws Exception {
        App.services();
        App.launch();
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        // A started unpack of a file that belongs to no listed product must not make any
        // subscriber throw.
        DecompressEvent unpacking = new DecompressEvent();
        unpacking.mMIBPath = "/imports/999.mib";
        unpacking.isStarted = true;
        EventBus.getDefault().post(unpacking);
        EventBus.getDefault().unregister(failures);
        assertEquals(Collections.emptyList(), failures.thrown);

        // Disconnects the reader service first; setListening(false) is what these tests call to
        // get the library processed again, which removes the newly placed expired issue.
        manager().mibConnection.onServiceDisconnected(null);
        File expired = App.deviceIssue(103);
        manager().setListening(false);
        StandIn.waitFor(() -> !expired.exists());
        // Unlike in the first test, 103 is now gone from the list altogether instead of staying at
        // 0.
        assertNull(product(103));
    }

    @Test
    public void twoExpiredIssuesAreToldInThePlural() throws Exception {
        App.services();
        // Two expired issues, 103 and 105, give the plural message formatted with the count 2.
        App.deviceIssue(103);
        App.deviceIssue(105);
        App.launch();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(String.format(app.getString(R.string.expired_issues_dialog_message_plur), 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksOnAMeteredNetworkAndUnpacksTheIssue() throws Exception {
        App.services();
        Activity activity = App.launch().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download click only shows the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, product(101), R.id.download);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        // On a metered mobile network the click first starts DownloadAlertActivity; building it
        // shows its dialog, and the positive button lets the download run until status 4.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        click(activity, product(101), R.id.download);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadAlertActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(DownloadAlertActivity.class, ask).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> product(101).status == 4);

        // After unpacking, the issue folder holds its content and the .mib archive has been
        // deleted.
        assertTrue(new File(product(101).path, "verticals/feature/feature.html").isFile());
        assertFalse(new File(product(101).path + ".mib").exists());
        java.util.Set<String> notices = StandIn.backend().downloadNotices;
        // Nobody signed in, so the download notice carries a null token.
        StandIn.waitFor(() -> notices.contains("101:null"));
        assertTrue(app.getSharedPreferences("UnreadIssues", 0).getBoolean("101", false));
        // The unread mark is set and no pending-download callback is left behind.
        assertTrue(manager().pendingDownloads.callbacks.isEmpty());
    }

    /** Holds the unpacking of issue 101 until its download is cancelled. */
    public static class Unpacking {
        public void onEvent(DecompressEvent event) throws InterruptedException {
            // Blocks the delivering thread while an unpack runs and 101 is at status 5, so the
            // cancel lands in that state; cancelling moves the status off 5 and lets it go.
            while (event.isStarted && product(101).status == 5) {
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void cancelAsksThenStopsTheDownloadAndRemovesItsFiles() throws Exception {
        App.services();
        Activity activity = App.launch().get();
        EventBus.getDefault().register(new Unpacking());
        // A socket that is never answered; pointing the URL at it after the first pass keeps the
        // second download at status 2 long enough to cancel it.
        try (ServerSocket silent = new ServerSocket(0)) {
            ProductInfo product = product(101);
            // The first pass cancels during unpacking at 5, the second during transfer at 2; both
            // must end at 1 with the folder, the archive and the unread mark removed.
            for (int status : new int[]{5, 2}) {
                manager().startDownload(product);
                StandIn.waitFor(() -> product.status == status);
                click(activity, product, R.id.cancel_download);
                Robolectric.buildActivity(com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity.class,
                        shadowOf(activity).getNextStartedActivity()).setup();
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The cancel counts as done once App.downloads has no task left.
                StandIn.waitFor(() -> App.downloads.tasks.isEmpty());
                assertEquals(1, product.status);
                assertFalse(new File(product.path).exists());
                assertFalse(new File(product.path + ".mib").exists());
                assertFalse(app.getSharedPreferences("UnreadIssues", 0).contains("101"));
                product.downloadUrl = "http://localhost:" + silent.getLocalPort() + "/v5/downloads/101.mib";
            }
        }
    }

    @Test
    public void shareOpensAChooser() throws Exception {
        App.services();
        Activity activity = App.launch().get();
        // Share starts a chooser whose wrapped intent carries the product title as its subject.
        click(activity, product(101), R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Spring Harvest", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void downloadWithoutSpaceFailsWithAToast() throws Exception {
        App.services();
        App.launch();
        // Registers "/" with one block and none free or available, so the space check fails and
        // the download ends at 99 with the insufficient-space toast.
        ShadowStatFs.registerStats("/", 1, 0, 0);
        manager().startDownload(product(101));
        StandIn.waitFor(() -> product(101).status == 99);
        assertEquals(app.getString(R.string.download_error_insufficient_space), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryLoadSettlesDownloadStates() throws Exception {
        App.services();
        App.launch();
        // 101 has its folder and 102 only a leftover .mib file; both are forced to 2, and the
        // reload settles 101 at 4, storing 1 under "Downloaded", and 102 at 99.
        App.deviceIssue(101);
        new File(App.deviceIssue(102).getPath() + ".mib").createNewFile();
        product(101).setStatus(2);
        product(102).setStatus(2);
        manager().setListening(false);
        StandIn.waitFor(() -> product(102).status == 99);
        assertEquals(4, product(101).status);
        assertEquals(1, App.fulfillment.getSharedPreferences("Downloaded", 0).getInt("101", 0));
    }

    /**
     * Collects the result code of every ProductPurchasedEvent.
     */
    public static class Purchases {
        final List<Integer> results = new ArrayList<>();

        public void onEvent(ProductPurchasedEvent event) {
            results.add(event.mResult);
        }
    }

    @Test
    public void purchaseFailsUntilTheStoreAndTheBackendAgree() throws Exception {
        App.services();
        Purchases listener = new Purchases();
        List<Integer> results = listener.results;
        EventBus.getDefault().register(listener);
        // Posted before App.launch(), this purchase of a new ProductInfo is answered with 99.
        manager();
        EventBus.getDefault().post(new PurchaseProductEvent(new ProductInfo(102, 0)));
        App.launch();
        assertTrue(BillingLifecycleManager.getInstance().isBillingReady());
        // After launch billing is ready, but the store provider still answers unpaid, giving the
        // second 99.
        EventBus.getDefault().post(new PurchaseProductEvent(product(102)));
        // Only with both the store provider and the backend reporting paid does the third purchase
        // give 1, and 102 moves to status 1.
        StandInBillingProvider.answerPaid(true);
        StandIn.backend().purchasesPaid = true;
        EventBus.getDefault().post(new PurchaseProductEvent(product(102)));
        StandIn.waitFor(() -> results.size() == 3);
        EventBus.getDefault().unregister(listener);
        assertEquals(Arrays.asList(99, 99, 1), results);
        assertEquals(1, product(102).status);
    }

    @Test
    public void badgeAndUnreadMarksDropOnAction() throws Exception {
        App.services();
        App.deviceIssue(101);
        Activity activity = App.launch().get();
        // Reading clears the product's badge flag, lowers the count from 4 to 3 and removes the
        // unread mark; a preview afterwards leaves the count at 3.
        app.getSharedPreferences("UnreadIssues", 0).edit().putBoolean("101", true).apply();
        click(activity, product(101), R.id.read);
        assertFalse(app.getSharedPreferences("Badge New", 0).getBoolean("101", true));
        assertEquals(3, app.getSharedPreferences("Badge New", 0).getInt("Badge Count", 0));
        assertFalse(app.getSharedPreferences("UnreadIssues", 0).contains("101"));
        click(activity, product(101), R.id.preview);
        assertEquals(3, app.getSharedPreferences("Badge New", 0).getInt("Badge Count", 0));
    }

    @Test
    public void resetFilterAndDownloadById() throws Exception {
        App.services();
        App.launch();
        // "summer" leaves only 102 in the list; filter("") brings back all products.
        manager().filter("summer");
        StandIn.waitFor(() -> manager().products.items.size() == 1);
        assertEquals(102, manager().products.items.get(0).productId);
        manager().filter("");
        // Signing in and reloading puts 102 at 1, which reset() returns to 0 with all 4 products
        // listed.
        App.fulfillment.setSessionToken(StandIn.login("reader", "reader"));
        manager().setListening(false);
        StandIn.waitFor(() -> product(102).status == 1);
        manager().reset();
        assertEquals(0, product(102).status);
        assertEquals(4, manager().products.items.size());
        // The id 0 changes nothing checked here; 101 is at 2 right after the call and reaches 4
        // once downloaded.
        manager().startDownloadById(0);
        manager().startDownloadById(101);
        assertEquals(2, product(101).status);
        StandIn.waitFor(() -> product(101).status == 4);
    }

    @Test
    public void billingIsReadyGivesDetailsSyncsAndIsTornDown() throws Exception {
        App.services();
        ActivityController<WhiteLabelActivity> controller = App.launch();
        BillingLifecycleManager billing = BillingLifecycleManager.getInstance();
        assertTrue(billing.isBillingReady());
        List<Integer> answers = new ArrayList<>();
        // The callback adds result plus list size; with two products the sum 2 shows the result 0
        // and arrives before the assert, so synchronously.
        billing.fetchProductDetails(Arrays.asList(product(101), product(102)), (result, products) -> answers.add(result + products.size()));
        assertEquals(Collections.singletonList(2), answers);

        // Clearing the library and syncing must fetch it again.
        App.fulfillment.library = null;
        billing.syncFulfillment();
        StandIn.waitFor(() -> App.fulfillment.library != null);

        // Destroying the activity tears billing down and clears BillingManager.provider; a later
        // details request answers 99, added alone by this callback.
        controller.pause().stop().destroy();
        assertFalse(billing.isBillingReady());
        assertNull(BillingManager.provider);
        billing.fetchProductDetails(Collections.<ProductInfo>emptyList(), (result, products) -> answers.add(result));
        assertEquals(Arrays.asList(2, 99), answers);
    }
}
