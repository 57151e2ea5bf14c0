package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SearchView;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.App;
import com.alvavex.svenbenny.StandIn;
import com.alvavex.svenbenny.mibkit.ContentFragment;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.jnlcom.FFANewHorizons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by launch() or by a test that builds its own activity, and read by every helper.
     */
    private WhiteLabelActivity activity;

    private void launch() throws Exception {
        App.services();
        activity = App.launch().get();
    }

    private Fragment screen() {
        // The current top-level screen is whatever fragment fills the content view, so
        // screen-change checks use instanceof on it.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private ViewPager tabs() {
        return (ViewPager) screen().getView().findViewById(R.id.viewPager);
    }

    private ListView tab(int position) throws InterruptedException {
        // Switches without animation, then takes the page fragment from the adapter and returns
        // its root view, which is the tab's list.
        tabs().setCurrentItem(position, false);
        StandIn.waitFor(() -> true);
        return (ListView) ((Fragment) tabs().getAdapter().instantiateItem(tabs(), position)).getView();
    }

    /** Clicks the preview of a tab's first row and gives the filter that the preview opens with. */
    private int previewFilter(int position) throws InterruptedException {
        ListView list = tab(position);
        // Builds a fresh row for position 0 with no view to reuse and clicks its preview button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.preview).performClick();
        return openedPreviewFilter();
    }

    private int openedPreviewFilter() throws InterruptedException {
        StandIn.waitFor(() -> screen().getChildFragmentManager().findFragmentByTag("preview") != null);
        IssuePreviewFragment preview = (IssuePreviewFragment) screen().getChildFragmentManager().findFragmentByTag("preview");
        // Dismissing before returning keeps the next call from finding this same fragment under
        // the "preview" tag; the arguments stay readable afterwards.
        preview.dismissAllowingStateLoss();
        StandIn.waitFor(() -> true);
        return preview.getArguments().getInt("filter");
    }

    private void menu(int item) throws InterruptedException {
        // Looks the item up in the menu the shadow recorded and hands it to the activity as a tap
        // would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(item));
        StandIn.waitFor(() -> true);
    }

    @Test
    public void tabsAreTheCategoriesAndTheSearch() throws Exception {
        launch();
        // Three tabs before search; the second is titled Seasons and lists 2 issues.
        StandIn.waitFor(() -> tabs().getAdapter().getCount() == 3);
        assertEquals("Seasons", tabs().getAdapter().getPageTitle(1));
        assertEquals(2, tab(1).getAdapter().getCount());
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        // Expanding search adds a fourth tab; "summer" narrows it to one row whose preview opens
        // with filter 2, and collapsing removes the tab again and brings back all 4 products.
        search.expandActionView();
        assertEquals(4, tabs().getAdapter().getCount());
        ((SearchView) search.getActionView()).setQuery("summer", false);
        ListView results = tab(3);
        StandIn.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals(2, previewFilter(3));
        search.collapseActionView();
        assertEquals(3, tabs().getAdapter().getCount());
        StandIn.waitFor(() -> IssueManager.getInstance().products.items.size() == 4);
    }

    /** The app built with brand_search_enabled false. */
    public static class NoSearchActivity extends WhiteLabelActivity {
        /**
         * Built on first request and then reused, so every lookup sees the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources brand = super.getResources();
                // Wraps the activity's assets, metrics and configuration and answers false for
                // R.bool.brand_search_enabled, passing every other boolean through.
                resources = new Resources(brand.getAssets(), brand.getDisplayMetrics(), brand.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.brand_search_enabled && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void searchIsHiddenWhenTheBrandHasNone() throws Exception {
        App.services();
        activity = Robolectric.buildActivity(NoSearchActivity.class).setup().get();
        // Waits until the shadow has recorded an options menu before checking that the search item
        // is hidden.
        StandIn.waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.search).isVisible());
    }

    @Test
    public void previewOpensWithTheFilterOfItsTab() throws Exception {
        App.services();
        // A sticky event posted before launch is picked up when the screen subscribes, opening the
        // preview with filter 3.
        EventBus.getDefault().postSticky(new IssuePreviewEvent(new ProductInfo(101, 0), true));
        activity = App.launch().get();
        assertEquals(3, openedPreviewFilter());
        StandIn.waitFor(() -> tabs().getAdapter().getCount() == 3);
        // From tab 0 the preview opens with filter 1, from tab 1 with filter 0.
        assertEquals(1, previewFilter(0));
        assertEquals(0, previewFilter(1));

        Fragment issues = screen();
        // After detaching and reattaching the issues fragment, a plain posted event must still
        // open the preview with filter 3.
        activity.getSupportFragmentManager().beginTransaction().detach(issues).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(issues).commitNow();
        EventBus.getDefault().post(new IssuePreviewEvent(new ProductInfo(101, 0), true));
        assertEquals(3, openedPreviewFilter());
    }

    @Test
    public void previewKeepsItsProductAndACategoryNarrowsIt() throws Exception {
        launch();
        // Opened on product 102, the preview stays on 102 after product 100 is added and the list
        // refreshed to 4 items, so its position follows the product and not the index.
        IssuePreviewFragment preview = IssuePreviewFragment.newInstance(1, 102, 0);
        preview.show(screen().getChildFragmentManager(), "preview");
        StandIn.waitFor(() -> preview.pager != null);
        assertEquals(102, preview.adapter.getProduct(preview.pager.getCurrentItem()).productId);
        IssueManager.getInstance().products.add(new ProductInfo(100, 0));
        IssueManager.getInstance().products.refresh();
        StandIn.waitFor(() -> preview.adapter.getCount() == 4);
        assertEquals(102, preview.adapter.getProduct(preview.pager.getCurrentItem()).productId);

        // The second category with 104 as start shows exactly one product, 104.
        Category archive = App.fulfillment.getCategories().toBlocking().first().getCategories().get(1);
        IssuePreviewFragment category = IssuePreviewFragment.newInstance(archive, 104, 0);
        category.show(screen().getChildFragmentManager(), "category");
        StandIn.waitFor(() -> category.adapter.displayedProducts.size() == 1);
        assertEquals(104, category.adapter.getProduct(0).productId);
    }

    @Test
    public void liveShowsTheConfigPageAndOffersTheBrowser() throws Exception {
        launch();
        menu(R.id.menu_live);
        LiveFragment live = (LiveFragment) screen();
        // The live page loads the URL from the config, and the external-browser item starts an
        // ACTION_VIEW intent for that same URL.
        assertEquals("http://localhost:8765/live", shadowOf(live.webView).getLastLoadedUrl());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.externalBrowser).isVisible());
        live.onOptionsItemSelected(menu.findItem(R.id.externalBrowser));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/live", browser.getDataString());
    }

    @Test
    public void myAccountSignsInAndOut() throws Exception {
        launch();
        menu(R.id.menu_my_account);
        WebView web = ((MyAccountFragment) screen()).webView;
        // The first visit adds initial_launch=1 after an empty session token; the second leaves it
        // out.
        assertEquals("http://localhost:8765/account?session_token=&initial_launch=1", shadowOf(web).getLastLoadedUrl());
        menu(R.id.menu_my_account);
        web = ((MyAccountFragment) screen()).webView;
        assertEquals("http://localhost:8765/account?session_token=", shadowOf(web).getLastLoadedUrl());
        // Appending to a URL that already ends in & gives "page?b=1&t=9" with no doubled
        // separator.
        assertEquals("page?b=1&t=9", MyAccountFragment.appendQueryParams("page?b=1&", Collections.singletonMap("t", "9")));

        String token = StandIn.login("reader", "reader");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The login/<token> URL is intercepted: the page reloads with the token, the fulfillment
        // service keeps it, and the app returns to the issues screen where 102 reaches 1.
        assertTrue(client.shouldOverrideUrlLoading(web, "readerapp://myaccountview/login/" + token));
        assertEquals("http://localhost:8765/account?session_token=" + token, shadowOf(web).getLastLoadedUrl());
        assertEquals(token, App.fulfillment.sessionToken);
        StandIn.waitFor(() -> screen() instanceof IssuesFragment && IssueManager.getInstance().products.find(102, 0).status == 1);

        menu(R.id.menu_my_account);
        web = ((MyAccountFragment) screen()).webView;
        // Logout clears the token and sets the subscription state back to 0; once the library
        // reloads, 102 is at 0 while 101 stays at 1.
        IssueManager.getInstance().products.find(102, 0).setSubscriptionState(1);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "readerapp://myaccountview/logout");
        assertNull(App.fulfillment.sessionToken);
        assertEquals(0, IssueManager.getInstance().products.find(102, 0).subscriptionState);
        StandIn.waitFor(() -> screen() instanceof IssuesFragment && App.fulfillment.library != null);
        assertEquals(0, IssueManager.getInstance().products.find(102, 0).status);
        assertEquals(1, IssueManager.getInstance().products.find(101, 0).status);

        menu(R.id.menu_my_account);
        web = ((MyAccountFragment) screen()).webView;
        // The close URL is intercepted and leads back to the issues screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "readerapp://myaccountview/close"));
        StandIn.waitFor(() -> screen() instanceof IssuesFragment);
    }

    @Test
    public void oldIssuesMigrateOnceSignedIn() throws Exception {
        App.services();
        File old = App.deviceIssue(7);
        File known = App.deviceIssue(8);
        // Three rows in the old table: 42 points at an existing folder, 43 at a missing path, 102
        // at an existing one; the prompt counts 2, the rows whose folders exist.
        File database = App.fulfillment.getDatabasePath("elMorro.sqlite");
        database.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null)) {
            db.execSQL("CREATE TABLE issues (id INTEGER, folder TEXT)");
            db.execSQL("INSERT INTO issues VALUES (?, ?)", new Object[]{42, old.getPath()});
            db.execSQL("INSERT INTO issues VALUES (?, ?)", new Object[]{43, "/gone"});
            db.execSQL("INSERT INTO issues VALUES (?, ?)", new Object[]{102, known.getPath()});
        }
        activity = App.launch().get();
        AlertDialog migrate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(activity.getString(R.string.migrate_msg), 2), shadowOf(migrate).getMessage());
        // Without a session the migration stops at a login error dialog and keeps the database.
        migrate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertEquals("Error, login required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(database.exists());

        // Signed in, confirming again removes folder 7, writes export.xml under issuesPath + 42,
        // sets 42 and 102 to 4 and deletes the database.
        App.fulfillment.setSessionToken(StandIn.login("reader", "reader"));
        migrate.show();
        migrate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertFalse(old.exists());
        assertTrue(new File(App.fulfillment.issuesPath + 42, "export.xml").isFile());
        assertEquals(4, IssueManager.getInstance().products.find(42, 0).status);
        assertEquals(4, IssueManager.getInstance().products.find(102, 0).status);
        assertFalse(database.exists());
    }

    @Test
    public void downloadedRowOpensTheReader() throws Exception {
        App.services();
        App.deviceIssue(101);
        activity = App.launch().get();
        ListView list = tab(0);
        // Read on the first row of tab 0 opens ContentFragment on issuesPath + 101, and back
        // returns to the issues screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.read).performClick();
        StandIn.waitFor(() -> screen() instanceof ContentFragment);
        assertEquals(App.fulfillment.issuesPath + 101, ((ContentFragment) screen()).issue.basePath);
        activity.onBackPressed();
        StandIn.waitFor(() -> screen() instanceof IssuesFragment);
    }
}
