/*
 * Entry activity that wires the app together. onCreate registers the billing lifecycle callbacks,
 * starts and binds the fulfillment, download and MIB services through IssueManager's connections,
 * and subscribes to the event bus; onDestroy undoes the bus and the bindings. Screens swap in
 * android.R.id.content. show replaces the screen after dropping one back-stack entry, while a
 * LoadNewMIBEvent adds the reader over the hidden current screen. IssueManager gets the
 * application context rather than the activity, before any service is bound.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.ContentFragment;
import com.alvavex.svenbenny.mibkit.services.MIBService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;

import de.greenrobot.event.EventBus;

/**
 * The launcher activity: it starts billing and the services, and connects IssueManager to them.
 * It shows the issues first; its menu opens Issues, Live and My Account, and a row's issue opens
 * in the reader, which Back leaves.
 */
public class WhiteLabelActivity extends FragmentActivity {
    /**
     * Fragment numbers used by show and SwitchFragmentEvent. The aliases send account changes and
     * closing back to the issues screen.
     */
    public static final int FRAGMENT_ISSUES = 0;
    public static final int FRAGMENT_AFTER_ACCOUNT_CHANGE = FRAGMENT_ISSUES;
    public static final int FRAGMENT_AFTER_CLOSE = FRAGMENT_ISSUES;
    public static final int FRAGMENT_LIVE = 1;
    public static final int FRAGMENT_MY_ACCOUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once, whether or not a destroyed activity's teardown unregistered it.
        BillingLifecycleManager billing = BillingLifecycleManager.getInstance();
        getApplication().unregisterActivityLifecycleCallbacks(billing);
        getApplication().registerActivityLifecycleCallbacks(billing);

        // Started as well as bound, so the fulfillment service keeps running after onDestroy
        // unbinds it, until it is stopped.
        startService(new Intent(this, FulfillmentService.class));
        IssueManager manager = IssueManager.getInstance();
        manager.context = getApplicationContext();
        bindService(new Intent(this, FulfillmentService.class), manager.fulfillmentConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, MIBDownloadService.class), manager.downloadConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, MIBService.class), manager.mibConnection, BIND_AUTO_CREATE);

        EventBus.getDefault().register(this);
        // On recreation the fragment manager restores the fragments itself, so only a first start
        // picks the Issues screen.
        if (savedInstanceState == null) {
            show(FRAGMENT_ISSUES);
        }
    }

    void show(int fragmentNumber) {
        Fragment fragment = fragmentNumber == FRAGMENT_LIVE ? new LiveFragment()
                : fragmentNumber == FRAGMENT_MY_ACCOUNT ? new MyAccountFragment() : new IssuesFragment();
        // popBackStack is asynchronous and drops the most recent back-stack entry, such as a
        // reader added by LoadNewMIBEvent. The new screen then replaces whatever the content view
        // holds.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread, whatever thread posted the
     * event.
     */
    public void onEventMainThread(SwitchFragmentEvent event) {
        show(event.mFragment);
    }

    /** Opens the issue in the reader, above the screen shown, which stays as it is below it. */
    public void onEventMainThread(LoadNewMIBEvent event) {
        // Hiding rather than replacing keeps the current screen's state. Back pops this
        // transaction, which removes the reader and shows that screen again. findFragmentById
        // returns the topmost fragment in the content view, so a second reader hides the first.
        getSupportFragmentManager().beginTransaction()
                .hide(getSupportFragmentManager().findFragmentById(android.R.id.content))
                .add(android.R.id.content, ContentFragment.newInstance(event.mMIBPath))
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The three menu items map to fragment numbers, and any other item goes to the default
        // handling.
        if (id == R.id.menu_issues || id == R.id.menu_live || id == R.id.menu_my_account) {
            show(id == R.id.menu_live ? FRAGMENT_LIVE : id == R.id.menu_my_account ? FRAGMENT_MY_ACCOUNT : FRAGMENT_ISSUES);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unbinds the three connections that onCreate bound. The billing lifecycle callbacks stay
        // registered; the next onCreate handles them.
        EventBus.getDefault().unregister(this);
        IssueManager manager = IssueManager.getInstance();
        unbindService(manager.fulfillmentConnection);
        unbindService(manager.downloadConnection);
        unbindService(manager.mibConnection);
        super.onDestroy();
    }
}
