/*
 * Runs the issues screen, which has a tabbed pager whose category tabs arrive asynchronously from
 * the fulfillment service, plus an optional search action. An IssuePreviewEvent opens an
 * IssuePreviewFragment dialog, and the filter it gets depends on the tab in view. On attach, the
 * fragment checks for an older database; if it finds issues to migrate, it locks the orientation
 * and shows migration dialogs wired to the migration listeners. Event bus registration follows the
 * view's lifetime, and a sticky preview event posted while no view existed is replayed in
 * onViewCreated.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SearchView;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.fragments.AppBaseFragment;
import com.alvavex.svenbenny.applib.schedulers.AppSchedulers;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesPagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryIssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.SearchIssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.migration.IssueMigrator;
import com.alvavex.svenbenny.whitelabelapplication.migration.LoginRequiredListener;
import com.alvavex.svenbenny.whitelabelapplication.migration.MigrateCancelListener;
import com.alvavex.svenbenny.whitelabelapplication.migration.MigrateConfirmListener;

import de.greenrobot.event.EventBus;

public class IssuesFragment extends AppBaseFragment {
    static final String TAG = IssuesFragment.class.getSimpleName();
    /**
     * Left null when the brand disables search or the menu item has no action view.
     */
    SearchView searchView;
    private ViewPager pager;
    private IssuesPagerAdapter pagerAdapter;
    private MenuItem searchMenuItem;

    /**
     * Both listeners receive this fragment, so they can reach its search view and pager.
     */
    private SearchView.OnQueryTextListener queryListener = new IssuesSearchQueryListener(this);

    private MenuItem.OnActionExpandListener expandListener = new IssuesSearchExpandListener(this);

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.issues_menu, menu);
        searchMenuItem = menu.findItem(R.id.search);
        // Listeners are attached only when the brand flag enables search and an action view
        // exists. Otherwise the item is both hidden and disabled.
        if (searchMenuItem != null) {
            if (getResources().getBoolean(R.bool.brand_search_enabled)) {
                searchView = (SearchView) searchMenuItem.getActionView();
                if (searchView != null) {
                    searchMenuItem.setOnActionExpandListener(expandListener);
                    searchView.setOnQueryTextListener(queryListener);
                    searchView.setQueryHint(getResources().getText(R.string.issues_search_hint));
                }
            } else {
                searchMenuItem.setVisible(false);
                searchMenuItem.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter is created in onCreate rather than with the view, so its state outlives view
        // recreation. That state is restored from the key written in onSaveInstanceState, with a
        // null class loader.
        pagerAdapter = new IssuesPagerAdapter(getActivity(), getChildFragmentManager());
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("adapter-state")) {
                pagerAdapter.restoreState(savedInstanceState.getParcelable("adapter-state"), null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("adapter-state", pagerAdapter.saveState());
    }

    /**
     * Returns false before the options menu has been created.
     */
    public final boolean isSearchExpanded() {
        return (searchMenuItem != null && searchMenuItem.isActionViewExpanded());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setActionBarTitle(R.string.issues_title);

        View v = inflater.inflate(R.layout.issues_view, container, false);
        pager = (ViewPager) v.findViewById(R.id.viewPager);
        pager.setAdapter(pagerAdapter);
        PagerTabStrip tabs = (PagerTabStrip) v.findViewById(R.id.tab_strip);
        tabs.setTabIndicatorColorResource(R.color.brand_color);

        FulfillmentService service = FulfillmentService.getInstance();
        if (service != null) {
             // The categories are set on the adapter on the main thread, and a failure is only
             // logged.
             service.getCategories()
                .observeOn(AppSchedulers.mainThread())
                .subscribe(categories -> pagerAdapter.setCategories(categories),
                        throwable -> LogUtils.logException(TAG, "Unable to get categories", throwable));
        }

        // Registration here is undone in onDestroyView.
        EventBus.getDefault().register(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration uses plain register, so a sticky event posted earlier is not delivered
        // automatically. It is fetched here, and the handler removes it so it is shown once.
        IssuePreviewEvent issuePreviewEvent = EventBus.getDefault().getStickyEvent(IssuePreviewEvent.class);
        if (issuePreviewEvent != null) {
            onEventMainThread(issuePreviewEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Issue listening is switched on at every resume. The account web client switches it off
        // after a login or logout.
        IssueManager.getInstance().setListening(true);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        // Migration is skipped when the older database file is absent or the app config is not
        // loaded yet, in which case a later attach tries again. Otherwise, an empty or null list
        // of issues to migrate goes straight to finishMigration.
        super.onAttach(context);
        FulfillmentService service = FulfillmentService.getInstance();
        if (service != null) {
            IssueMigrator migrator = new IssueMigrator(context, service.issuesPath);
            if (!migrator.context.getDatabasePath("elMorro.sqlite").exists()) {
                Log.i(IssueMigrator.TAG, "No conversion necessary");
            } else if (!FulfillmentService.getInstance().configLoaded) {
                Log.i(IssueMigrator.TAG, "Do not migrate before getting appconfig.");
            } else {
                migrator.issuesToMigrate = migrator.findIssuesToMigrate();
                if (migrator.issuesToMigrate != null && migrator.issuesToMigrate.size() != 0) {
                    // The migrator's context is the attaching context, which must be an Activity
                    // here.
                    Activity activity = (Activity) migrator.context;
                    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    Configuration configuration = activity.getResources().getConfiguration();
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    // Lock the activity to its current orientation while the migration dialogs are shown
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                            || configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                        // Reached when a landscape configuration shows rotation 0 or 180, or a
                        // portrait one shows 90 or 270. The switch maps 0 to landscape, 90 to
                        // reverse portrait, 180 to reverse landscape and 270 to portrait.
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case Surface.ROTATION_90:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                break;
                            case Surface.ROTATION_180:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            case Surface.ROTATION_270:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Natural orientation is portrait here: rotation 0 maps to portrait, 90 to
                        // landscape, 180 to reverse portrait, 270 to reverse landscape.
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case Surface.ROTATION_90:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case Surface.ROTATION_180:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                break;
                            case Surface.ROTATION_270:
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            default:
                                break;
                        }
                    }
                    // The login-required dialog is only built here. It is handed to the confirm
                    // listener instead of being shown.
                    AlertDialog.Builder loginRequiredBuilder = new AlertDialog.Builder(migrator.context);
                    loginRequiredBuilder.setMessage("You need to log in before attempting to migrate issues.");
                    loginRequiredBuilder.setTitle("Error, login required.");
                    loginRequiredBuilder.setNeutralButton(android.R.string.ok, new LoginRequiredListener(migrator));
                    AlertDialog.Builder migrateBuilder = new AlertDialog.Builder(migrator.context);
                    // The message format is filled with the count of issues found, so 3 issues put
                    // 3 into the string.
                    migrateBuilder.setMessage(String.format(migrator.context.getResources().getString(R.string.migrate_msg),
                            migrator.issuesToMigrate.size()));
                    migrateBuilder.setTitle(R.string.migrate_title);
                    migrateBuilder.setPositiveButton(android.R.string.ok,
                            new MigrateConfirmListener(migrator, loginRequiredBuilder));
                    migrateBuilder.setNegativeButton(android.R.string.cancel, new MigrateCancelListener(migrator));
                    // Not cancelable, so the user has to choose OK or Cancel to leave the dialog.
                    migrateBuilder.setCancelable(false).create().show();
                } else {
                    migrator.finishMigration();
                }
            }
        }
    }

    /**
     * Removes the sticky copy so it is not replayed on the next view creation, and ignores events
     * without a product. The current tab must exist, so this needs the pager. With
     * mOnlyThisProduct the filter is 3. Otherwise, a category tab gives 0, a search tab passes its
     * own filter field, and the all-issues tab or any other tab gives 1.
     */
    public void onEventMainThread(IssuePreviewEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.mProduct != null) {

            IssuePreviewFragment f;
            if (!event.mOnlyThisProduct) {
                final Fragment current = pagerAdapter.getItem(pager.getCurrentItem());
                f = IssuePreviewFragment.newInstance(1, event.mProduct.productId, event.mProduct.productType);
                if (current instanceof CategoryIssuesFragment) {
                    f = IssuePreviewFragment.newInstance(0, event.mProduct.productId, event.mProduct.productType);
                } else if (current instanceof AllIssuesFragment) {
                    f = IssuePreviewFragment.newInstance(1, event.mProduct.productId, event.mProduct.productType);
                } else if (current instanceof SearchIssuesFragment) {
                    final SearchIssuesFragment fragment = (SearchIssuesFragment) current;
                    f = IssuePreviewFragment.newInstance(fragment.filter, event.mProduct.productId, event.mProduct.productType);
                }
            } else {
                f = IssuePreviewFragment.newInstance(3, event.mProduct.productId, event.mProduct.productType);
            }

            // Shown through the child fragment manager under the tag "preview".
            f.show(getChildFragmentManager(), "preview");
        }
    }
}
