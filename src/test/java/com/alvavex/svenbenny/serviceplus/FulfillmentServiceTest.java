package com.alvavex.svenbenny.serviceplus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.svenbenny.StandIn;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.FulfillmentBackend;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FulfillmentServiceTest {
    /**
     * Set by create() or assigned directly by a test, and read inside the lambdas passed to
     * StandIn.waitFor, so it must hold the instance under test before any wait starts.
     */
    private FulfillmentService service;

    @Before
    public void startBackend() throws Exception {
        StandIn.backend();
    }

    /**
     * Waits for configLoaded because later calls depend on the config fetched at creation;
     * downloadCompleteNoticeNeedsTheConfig shows notifyDownloadComplete throwing
     * IllegalStateException without it.
     */
    private FulfillmentService create() throws InterruptedException {
        service = Robolectric.buildService(FulfillmentService.class).create().get();
        StandIn.waitFor(() -> service.configLoaded);
        return service;
    }

    @Test
    public void userAgentAndSessionTokenOutliveARestart() throws Exception {
        // Keeps the controller rather than the instance so the same service can be destroyed
        // further down.
        ServiceController<FulfillmentService> first = Robolectric.buildService(FulfillmentService.class).create();
        String agent = first.get().userAgent;
        assertTrue(agent, agent.matches("ffanewhorizons 1\\.0 \\(GooglePlay \\d+x\\d+ \\d+ppi; Android .+; .+; ffanewhorizons; 1\\.0; .+; local-stand-in-key\\)"));
        first.get().setSessionToken("kept-token");
        // After destroy the static instance is null, so the second service is a new object and
        // must get the token and agent from somewhere other than the destroyed one.
        first.destroy();
        assertNull(FulfillmentService.getInstance());

        FulfillmentService second = Robolectric.buildService(FulfillmentService.class).create().get();
        assertEquals("kept-token", second.sessionToken);
        assertEquals(agent, second.userAgent);
    }

    @Test
    public void configListenerIsToldOnceThenDropped() throws Exception {
        create();
        List<AppConfig> heard = new ArrayList<>();
        // heard::add is the listener that should be called once with the loaded config.
        service.fetchConfig(heard::add);
        StandIn.waitFor(() -> heard.size() == 1);
        // A second fetch with no listener starts another request; waiting until configFetching is
        // false lets it finish before checking that the first listener was not called again and
        // the list was emptied.
        service.fetchConfig(null);
        StandIn.waitFor(() -> !service.configFetching);
        assertEquals(1, heard.size());
        assertTrue(service.listeners.isEmpty());
        AppConfig config = heard.get(0);
        assertEquals("http://localhost:8765/account", config.getMyAccountViewUrl());
        assertEquals("http://localhost:8765/banner.png", config.getBanners().get(0).imageUrl);
    }

    @Test
    public void configWaitsForConnectivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, creating the service must set waitingForNetwork and leave
        // configFetching false.
        shadowOf(cm).setActiveNetworkInfo(null);
        service = Robolectric.buildService(FulfillmentService.class).create().get();
        assertTrue(service.waitingForNetwork);
        assertFalse(service.configFetching);
        // With the backend stopped the fetch cannot succeed, and the test waits only for the
        // listener list to empty.
        StandIn.stop();
        service.fetchConfig(config -> { });
        StandIn.waitFor(() -> service.listeners.isEmpty());
        // Takes the backend's port with a server that answers every path with 500 and no body, so
        // the next fetch reaches a server and still fails; configFetching must still drop.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", FulfillmentBackend.PORT), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        service.fetchConfig(null);
        StandIn.waitFor(() -> !service.configFetching);
        failing.stop(0);
        StandIn.backend();

        // Reporting a connected Wi-Fi network and broadcasting CONNECTIVITY_ACTION is what lets
        // the waiting service load the config and clear waitingForNetwork.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.waitFor(() -> service.configLoaded);
        assertFalse(service.waitingForNetwork);
    }

    @Test
    public void libraryDropsExpiredProductsAndFetchesAgain() throws Exception {
        create();
        service.sessionToken = StandIn.login("reader", "reader");
        List<Library> libraries = new ArrayList<>();
        service.fetchLibrary(libraries::add, false);
        StandIn.waitFor(() -> libraries.size() == 1);
        // The second call passes true and still yields a second Library; all checks below are on
        // that one.
        service.fetchLibrary(libraries::add, true);
        StandIn.waitFor(() -> libraries.size() == 2);

        Library library = libraries.get(1);
        // Product 103 is missing from both the issues and the entitlements, and 101, 102, 104 and
        // 201 keep this order.
        assertEquals(Arrays.asList(101L, 102L, 104L, 201L), new ArrayList<>(library.getAvailableIssues().keySet()));
        assertEquals(Arrays.asList(101L, 102L, 104L, 201L), library.getEntitlements());
        assertEquals("http://localhost:8765/v5/downloads/102.mib", library.getAvailableIssues().get(102L).downloadUrl);
        assertEquals(101L, library.getFeaturedContentId());
    }

    @Test
    public void subscriptionsAnswerWithoutACallForNoIds() throws Exception {
        create();
        List<String> answers = new ArrayList<>();
        SubscriptionsCallback callback = new SubscriptionsCallback() {
            @Override
            public void onNoSubscriptions() {
                answers.add("none");
            }

            @Override
            public void onSubscriptionsLoaded(List<SubscriptionInfo> subscriptions) {
                answers.add(subscriptions.size() + ":" + subscriptions.get(0).getId());
            }

            @Override
            public void onFinished() {
            }
        };
        // An empty id list answers onNoSubscriptions before any wait, so the answer is given
        // synchronously.
        service.fetchSubscriptions(Collections.emptyList(), callback);
        assertEquals(Collections.singletonList("none"), answers);
        // 999 matches nothing, so only 201 comes back and the answer reads "1:201".
        service.fetchSubscriptions(Arrays.asList(201L, 999L), callback);
        StandIn.waitFor(() -> answers.size() == 2);
        assertEquals("1:201", answers.get(1));
    }

    @Test
    public void downloadCompleteNoticeReportsCreatedThenOk() throws Exception {
        create();
        service.sessionToken = StandIn.login("reader", "reader");
        List<String> flags = new ArrayList<>();
        // The first notice for issue 102 reports ok=false and created=true, the repeat ok=true and
        // created=false; the backend records each notice as id:token.
        service.notifyDownloadComplete(102, 4096, (ok, created) -> flags.add(ok + "/" + created));
        StandIn.waitFor(() -> flags.size() == 1);
        service.notifyDownloadComplete(102, 4096, (ok, created) -> flags.add(ok + "/" + created));
        StandIn.waitFor(() -> flags.size() == 2);
        assertEquals(Arrays.asList("false/true", "true/false"), flags);
        assertTrue(StandIn.backend().downloadNotices.contains("102:" + service.sessionToken));
    }

    @Test(expected = IllegalStateException.class)
    public void downloadCompleteNoticeNeedsTheConfig() throws Exception {
        // Clearing configLoaded on a created service is enough for notifyDownloadComplete to throw
        // IllegalStateException.
        create().configLoaded = false;
        service.notifyDownloadComplete(102, 4096, (ok, created) -> { });
    }

    @Test
    public void billingCallsAnswerUnpaid() throws Exception {
        create();
        assertFalse(service.verifyGooglePurchase("inapp", "receipt", "signature"));
        assertFalse(service.cancelGoogleSubscription("sub-1"));
    }

    @Test
    public void categoriesComeFromTheBackend() throws Exception {
        // getCategories returns an RxJava observable; toBlocking().first() waits for its first
        // value, which holds two categories, the second listing issues 103 and 104.
        Categories categories = create().getCategories().toBlocking().first();
        assertEquals(2, categories.getCategories().size());
        assertEquals(Arrays.asList(103L, 104L), categories.getCategories().get(1).getIssueIds());
    }
}
