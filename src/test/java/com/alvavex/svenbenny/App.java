package com.alvavex.svenbenny;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.alvavex.svenbenny.mibkit.services.MIBService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.store.BillingManager;
import com.alvavex.svenbenny.store.StandInBillingProvider;
import com.alvavex.svenbenny.whitelabelapplication.BillingLifecycleManager;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the Android host does: the services created and bound, then WhiteLabelActivity. */
public final class App {
    public static FulfillmentService fulfillment;
    public static MIBDownloadService downloads;

    /** Creates the services, with the app's singletons new, as in a new process. */
    public static FulfillmentService services() throws Exception {
        StandIn.backend();
        for (Class<?> singleton : new Class<?>[]{IssueManager.class, BillingLifecycleManager.class, EventBus.class}) {
            // EventBus keeps its default in a field named defaultInstance, while the app's own
            // singletons use instance. Setting each to null drops the object left by an earlier
            // test.
            Field instance = singleton.getDeclaredField(singleton == EventBus.class ? "defaultInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BillingManager.dispose();
        StandInBillingProvider.answerPaid(false);
        StandIn.backend().purchasesPaid = false;
        // Registers 1 << 20 (1048576) total, free and available blocks for the root path, so code
        // that asks StatFs about / sees room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        fulfillment = Robolectric.buildService(FulfillmentService.class).create().get();
        downloads = Robolectric.buildService(MIBDownloadService.class).create().get();
        // Robolectric doesn't bind a real service, so each binder is registered by hand for an
        // Intent naming its service class. A bindService for that class then receives this binder.
        bind(FulfillmentService.class, fulfillment.onBind(null));
        bind(MIBDownloadService.class, downloads.onBind(null));
        bind(MIBService.class, Robolectric.buildService(MIBService.class).create().get().onBind(null));
        // Runs the main looper until the fulfillment service has loaded its config, and fails
        // after 10 seconds.
        StandIn.waitFor(() -> fulfillment.configLoaded);
        return fulfillment;
    }

    private static void bind(Class<?> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Launches WhiteLabelActivity and waits for the library. */
    public static ActivityController<WhiteLabelActivity> launch() throws Exception {
        ActivityController<WhiteLabelActivity> controller =
                Robolectric.buildActivity(WhiteLabelActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StandIn.waitFor(() -> fulfillment.library != null);
        return controller;
    }

    /** Puts a copy of the sample issue on the device as the issue folder of this id. */
    public static File deviceIssue(long id) throws IOException {
        File folder = new File(fulfillment.issuesPath + id);
        // Copies the whole sample folder, relative to the working directory, so each test gets its
        // own files to change.
        FileUtils.copyDirectory(new File("stubs/backend/data/issues/sample"), folder);
        return folder;
    }
}
