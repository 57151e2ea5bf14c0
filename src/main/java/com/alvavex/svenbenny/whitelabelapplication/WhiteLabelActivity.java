package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.services.MIBService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

/** The launcher activity: it starts billing and the services, and connects IssueManager to them. */
public class WhiteLabelActivity extends FragmentActivity {
    public static final int FRAGMENT_ISSUES = 0;
    public static final int FRAGMENT_AFTER_ACCOUNT_CHANGE = FRAGMENT_ISSUES;
    public static final int FRAGMENT_AFTER_CLOSE = FRAGMENT_ISSUES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once, whether or not a destroyed activity's teardown unregistered it.
        BillingLifecycleManager billing = BillingLifecycleManager.getInstance();
        getApplication().unregisterActivityLifecycleCallbacks(billing);
        getApplication().registerActivityLifecycleCallbacks(billing);

        startService(new Intent(this, FulfillmentService.class));
        IssueManager manager = IssueManager.getInstance();
        manager.context = getApplicationContext();
        bindService(new Intent(this, FulfillmentService.class), manager.fulfillmentConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, MIBDownloadService.class), manager.downloadConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, MIBService.class), manager.mibConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        IssueManager manager = IssueManager.getInstance();
        unbindService(manager.fulfillmentConnection);
        unbindService(manager.downloadConnection);
        unbindService(manager.mibConnection);
        super.onDestroy();
    }
}
