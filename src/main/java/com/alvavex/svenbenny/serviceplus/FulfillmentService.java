/*
 * Runs as a bound Android service that builds an HTTP client and a Retrofit backend on creation,
 * then fetches the app config from the server. If no network is up, it waits for a connectivity
 * broadcast before fetching. A static instance field exposes the running service. Callers queue
 * AppConfigListener objects, which are told once when the config arrives and then dropped. The
 * configLoaded flag gates the purchase, cancel and download-notification calls, so fetchConfig
 * must succeed before those are used. Library and subscription fetches use the same backend, and
 * the library has its expired products removed before the callback sees it.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.BackendService;
import com.alvavex.fulfillmentkit.R;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.network.HttpUtils;
import com.alvavex.fulfillmentkit.network.UserAgentInterceptor;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Banner;
import com.alvavex.svenbenny.serviceplus.pojos.BannerTypeAdapter;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;

@Deprecated
public class FulfillmentService extends Service {

    private static final String TAG = FulfillmentService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
     * running.
     */
    private static FulfillmentService instance;

    public static FulfillmentService getInstance() {
        return instance;
    }

    private final ServiceBinder binder = new ServiceBinder(this);

    /**
     * A copy-on-write set, so notifyConfigListeners can iterate while listeners are added or
     * removed; a listener added twice is held once.
     */
    final Set<AppConfigListener> listeners = new CopyOnWriteArraySet<>();

    private OkHttpClient httpClient;

    public BackendService backend;

    private String cachePath;

    /**
     * Absolute directory path ending in a separator; it lies under external downloads storage when
     * that is mounted, else under internal files.
     */
    public String issuesPath;

    /**
     * configFetching stops a second fetchConfig from starting another request while one is in
     * flight; configLoaded becomes true after the first successful config response and is never
     * reset.
     */
    public boolean configLoaded;
    boolean configFetching;
    Gson gson;

    public String userAgent;
    private String brandName;

    public int maxRequestSize;

    /**
     * Persisted under a fixed preference key by setSessionToken and reloaded in onCreate; it is
     * sent with library and download-complete requests.
     */
    public String sessionToken;

    /**
     * True while connectivityReceiver is registered, so the receiver is unregistered only once,
     * either by a successful config response or by onDestroy.
     */
    boolean waitingForNetwork;

    public AppConfig appConfig;
    public Library library;
    /**
     * Guards fetchLibrary as configFetching guards fetchConfig: a call made while a request is in
     * flight is dropped, and its callback is never called.
     */
    boolean libraryFetching;

    /**
     * Each expired-product id whose expiry timestamp is in the past, or cannot be parsed, is
     * removed from available issues and entitlements; ids with a future expiry stay. The library
     * is changed in place and returned. Example: an expiry one hour before now gives a diff of
     * about -3600000 ms, so the id is removed.
     */
    private static Library removeExpiredProducts(Library library) {
        if (library.getExpiredProducts() != null)
            for (long id : library.getExpiredProducts()) {
                try {
                    String productExpiryDate = library.getExpiredProductExpiryDate(id);
                    // Parses the timestamp as UTC in ISO form with a literal Z; Locale.US keeps
                    // parsing independent of the device locale.
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long diff = sdf.parse(productExpiryDate).getTime() - System.currentTimeMillis();
                    if (diff < 0) {
                        library.getAvailableIssues().remove(id);
                        library.getEntitlements().remove(id);
                    }
                } catch (ParseException e) {
                    // An expiry date that cannot be parsed is treated as expired, so the product
                    // is removed here too.
                    library.getAvailableIssues().remove(id);
                    library.getEntitlements().remove(id);
                }
            }
        return library;
    }

    /**
     * Keeps the token in memory and persists it with apply, which writes asynchronously, so the
     * token survives a service restart.
     */
    public final void setSessionToken(String token) {
        sessionToken = token;
        // Save preference
        SharedPreferences preferences = getSharedPreferences("FulfillmentService", MODE_PRIVATE);
        preferences.edit().putString("session_token_key", sessionToken).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Fetch session token
        SharedPreferences preferences = getSharedPreferences("FulfillmentService", MODE_PRIVATE);
        sessionToken = preferences.getString("session_token_key", null);

        // Resolve dir path
        String issuesPath;
        // The app's external downloads directory is used only when external storage is mounted;
        // otherwise the internal files directory is used.
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            issuesPath = getApplicationContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        else
            issuesPath = getApplicationContext().getFilesDir().getAbsolutePath();

        // Set full issues path
        this.issuesPath = issuesPath + File.separator + "my_issues" + File.separator;

        // Set cache path
        this.cachePath = issuesPath + File.separator + "cache" + File.separator;

        // Create directories
        File issuesDir = new File(this.issuesPath);
        // mkdirs also creates any missing parent directories; its result is not checked.
        if (!issuesDir.exists()) {
            issuesDir.mkdirs();
        }
        File cacheDir = new File(this.cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Read brand details
        brandName = getResources().getString(R.string.brand_app_name);
        String brandId = getString(R.string.brand_id);
        String brandApiKey = getString(R.string.brand_api_key);
        // Falls back to "0.1" when the package info cannot be found.
        String libVersion = getVersionName();
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        // Find device details
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int orientation = getResources().getConfiguration().orientation;
        // These values are raw pixels. The first number is always the display's long side,
        // whatever the rotation: a 1080x1920 portrait screen reports 1920x1080.
        int deviceWidthPx = orientation == Configuration.ORIENTATION_LANDSCAPE ? metrics.widthPixels : metrics.heightPixels;
        int deviceHeightPx = orientation == Configuration.ORIENTATION_LANDSCAPE ? metrics.heightPixels : metrics.widthPixels;
        // Store flags in resources take priority: the Amazon flag wins over the Google flag, and
        // only when neither is set does the manufacturer name choose between Amazon and Android.
        String deviceType = getResources().getBoolean(R.bool.store_amazon) ? "Amazon" : getResources().getBoolean(R.bool.store_google)?"GooglePlay":
                android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")?"Amazon":"Android";

        // Create User-Agent string
        StringBuilder userAgentBuilder = new StringBuilder();

        // This header contains brand id, brand version, device type, ppi, screen size,
        // os version
        userAgentBuilder.append(brandId).append(' ');
        userAgentBuilder
                .append(libVersion).append(" (");
        // xdpi is truncated by the int cast, so 420.7 is written as 420ppi.
        userAgentBuilder
                .append(deviceType).append(' ')
                .append(deviceWidthPx).append('x').append(deviceHeightPx)
                .append(' ').append((int) metrics.xdpi).append("ppi;");
        userAgentBuilder
                .append(" Android ").append(android.os.Build.VERSION.RELEASE)
                .append("; ");

        // This header contains the locale, brand id, brand version, uuid
        userAgentBuilder.append(locale).append("; ");
        userAgentBuilder.append(brandId).append("; ");
        userAgentBuilder.append(libVersion).append("; ");
        // getDeviceUuid can return null, which StringBuilder appends as the text "null".
        userAgentBuilder.append(getDeviceUuid()).append("; ");

        // Brand API key
        userAgentBuilder.append(brandApiKey).append(')');
        // The result has the shape "id ver (Android 1920x1080 420ppi; Android release; en_US; id;
        // ver; uuid; key)". The HTTP client built next sends it on every request through
        // UserAgentInterceptor, and that client has a 1 MiB response cache in cacheDir and
        // 30-second timeouts.
        userAgent = userAgentBuilder.toString();

        // Create custom HTTP client
        httpClient = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, 1024 * 1024))
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor(userAgent))
                .build();

        // Create custom GSON object
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Banner values are read through BannerTypeAdapter; nullSafe maps a JSON null to a null
        // Banner without calling the adapter.
        gsonBuilder.registerTypeAdapter(Banner.class, new BannerTypeAdapter().nullSafe());
        gson = gsonBuilder.create();

        // Cache the max request size
        maxRequestSize = getResources().getInteger(R.integer.max_request_size);

        // Create retrofit server connection object
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.service_plus_url) + "v5/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createAsync())
                .build();

        // The base URL is the configured service URL plus "v5/". fetchLibrary clears cached
        // entries under that same prefix, so the two strings must stay in step.
        backend = retrofit.create(BackendService.class);

        // Check if we have an active internet connection before making this call
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With a connection up, the config is fetched now. Otherwise the receiver retries on each
        // connectivity change until a config has loaded.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            fetchConfig(null);
        else {
            // This is the only place the receiver is registered; waitingForNetwork records it, so
            // the receiver is unregistered exactly once.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            waitingForNetwork = true;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only while still waiting, because a successful config fetch has already
        // unregistered the receiver.
        if(waitingForNetwork)
            unregisterReceiver(connectivityReceiver);
        // Pending listeners are dropped, and the static instance is cleared, so getInstance no
        // longer returns this destroyed service.
        listeners.clear();
        instance = null;
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same ServiceBinder, built with this service.
        return binder;
    }

    public final void addListener(AppConfigListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(AppConfigListener listener) {
        listeners.remove(listener);
    }

    private String getVersionName() {
        String versionName = "0.1";
        PackageManager manager = getPackageManager();
        String packageName = getApplicationInfo().packageName;
        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    /**
     * Takes the telephony device id, else a Base64 of the Wi-Fi MAC address, else ANDROID_ID. The
     * first non-empty one is hashed into a name-based (MD5, version 3) UUID, so the same source
     * gives the same UUID on every call. Returns null when all three are empty.
     */
    public final String getDeviceUuid() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        WifiManager wManager = (WifiManager) getSystemService(WIFI_SERVICE);

        String deviceId = tManager.getDeviceId();

        if (deviceId == null) {
            String wUid = wManager.getConnectionInfo().getMacAddress();
            if (wUid != null) {
                deviceId = new String(Base64.encode(wUid.getBytes(), Base64.DEFAULT));
            }
        }

        // An empty string counts as missing here, so an empty Base64 result also falls through to
        // ANDROID_ID.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        if (deviceId != null && deviceId.length() > 0) {
            UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());
            deviceId = uuid.toString();
        } else {
            deviceId = null;
        }
        return deviceId;
    }


    // Broadcast receiver and handler
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change retries until configLoaded is set; fetchConfig itself
            // ignores the retry while a request is in flight.
            if(!configLoaded)
                fetchConfig(null);
        }
    };


    // Server calls

    /**
     * Passes the current app config to every registered listener.
     */
    private void notifyConfigListeners() {
        // Every listener gets the same appConfig reference.
        for (AppConfigListener listener : listeners)
            listener.onConfig(appConfig);
    }

    /**
     * Fetch app config from server
     *
     * @param listener The {@link AppConfigListener} to be called on response
     */
    public final void fetchConfig(final AppConfigListener listener) {
        // The listener is queued even when a fetch is already running, so the response already in
        // flight serves it.
        if (listener != null)
            listeners.add(listener);
        if (!configFetching) {
            configFetching = true;
            Call<AppConfig> call = backend.getApplicationConfigCall();
            call.enqueue(new Callback<AppConfig>() {
                @Override
                public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {
                    configFetching = false;
                    int statusCode = response.code();
                    // Only 200 and 201 count as success. Any other status clears configFetching
                    // but leaves the listeners queued and configLoaded unchanged, so a later
                    // fetchConfig retries.
                    if (statusCode == 200 || statusCode == 201) {
                        // Save config object
                        appConfig = response.body();
                        Log.i(TAG, "Application configured successfuly.");
                        if (configLoaded) {
                            Log.w(TAG, "APP CONFIG ALREADY LOADED! (Is this not a memory leak?)");
                        }
                        configLoaded = true;
                        if(waitingForNetwork) {
                            waitingForNetwork = false;
                            unregisterReceiver(connectivityReceiver);
                        }
                        // Listeners are notified once and then removed, so a listener must
                        // register again to hear about a later config.
                        notifyConfigListeners();
                        listeners.clear();
                    }
                }

                @Override
                public void onFailure(Call<AppConfig> call, Throwable t) {
                    configFetching = false;
                    Log.e(TAG, "FAILED TO FETCH APP CONFIG!!\n"+t.getMessage());
                    // On a transport failure, queued listeners are dropped without being notified.
                    listeners.clear();
                }
            });
        }
    }

    /**
     * With cacheVersion false, cached responses under the v5/issues/ path are cleared first, which
     * sends the library request to the network; with true, the OkHttp cache may answer.
     */
    public final void fetchLibrary(final LibraryCallback callback, boolean cacheVersion) {
        if (!libraryFetching) {
            libraryFetching = true;

            if(!cacheVersion)
                HttpUtils.clearCache(httpClient.cache(), getString(R.string.service_plus_url) + "v5/issues/.*");

            backend.getLibraryCall(sessionToken).enqueue(new Callback<Library>() {
                @Override
                public void onResponse(Call<Library> call, Response<Library> response) {
                    libraryFetching = false;
                    int statusCode = response.code();
                    // Any other status resets the flag but calls neither onLibrary nor onError.
                    if (statusCode == 200 || statusCode == 201) {
                        callback.onLibrary(removeExpiredProducts(response.body()));
                    }
                }

                @Override
                public void onFailure(Call<Library> call, Throwable t) {
                    libraryFetching = false;
                    Log.e(TAG, "FAILED TO FETCH APP CONFIG!!\n"+t.getMessage());
                    // onError receives the throwable's message, which can be null.
                    callback.onError(t.getMessage());
                }
            });
        }
    }

    public final void fetchSubscriptions(List<Long> subIds, final SubscriptionsCallback callback) {
        // An empty id list is answered at once and no request is sent.
        if (subIds.size() == 0) {
            callback.onNoSubscriptions();
        } else {
            Call<List<SubscriptionInfo>> call = backend.getSubscriptionsCall(HttpUtils.joinIds(subIds));
            call.enqueue(new Callback<List<SubscriptionInfo>>() {
                @Override
                public void onResponse(Call<List<SubscriptionInfo>> call,
                                       Response<List<SubscriptionInfo>> response) {
                    int statusCode = response.code();
                    // Only status 200 reaches the callback; other statuses and transport failures
                    // produce no callback at all.
                    if (statusCode == 200) {
                        List<SubscriptionInfo> subscriptions = response.body();
                        callback.onSubscriptionsLoaded(subscriptions);
                    }
                }
                @Override
                public void onFailure(Call<List<SubscriptionInfo>> call, Throwable t) {
                }
            });
        }
    }


    // Blocking sever calls

    public final boolean verifyGooglePurchase(String purchaseType, String receipt, String signature) {
        // execute runs on the calling thread and blocks until the response arrives, so this method
        // must not run on the Android main thread. It returns false if the config has not loaded,
        // on any status other than 200 or 201, and on an IOException.
        boolean result = false;
        if(configLoaded) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("purchase_type", purchaseType);
            map.put("google_receipt", receipt);
            map.put("google_signature", signature);
            Call<ResponseBody> call = backend.verifyGooglePurchaseCall(map);
            Response<ResponseBody> response;
            try {
                response = call.execute();
                int statusCode = response.code();
                if (statusCode == 200 || statusCode == 201)
                    result = true;
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Unlike the blocking calls, this throws if the config has not loaded. The handler gets (true,
     * false) for 200, (false, true) for 201, and (false, false) for any other status or a failure.
     */
    public final void notifyDownloadComplete(long issueId, int fileSize, final DownloadCallback handler) {
        if(!configLoaded)
            throw new IllegalStateException("Must receive AppConfig before hitting any other endpoints.");
        backend.notifyDownloadCompleteCall(issueId, fileSize, sessionToken)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        int statusCode = response.code();
                        handler.onDownloadCallback(statusCode==200, statusCode==201);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        handler.onDownloadCallback(false, false);
                    }
                });
    }

    /**
     * Blocks like verifyGooglePurchase; it catches every Throwable, logs its message and returns
     * false.
     */
    public final boolean cancelGoogleSubscription(String googleSubscriptionId) {
        boolean result = false;
        if(configLoaded) {
            Map<String, Object> body = new HashMap<>(1);
            body.put("google_subscription_id", googleSubscriptionId);
            Call<Void> call = backend.cancelGoogleSubscriptionCall(body);
            Response<Void> response;
            try {
                response = call.execute();
                final int statusCode = response.code();
                if (statusCode == 200 || statusCode == 201)
                    result = true;
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Records on the device that the product is downloaded at this version, then tells the
     * callback when there is one.
     */
    public final void markDownloaded(long productId, int version, RequestCallback callback) {
        // The key is the product id as a decimal string, so a later call for the same id
        // overwrites the version. apply writes asynchronously, so onFinished can run before the
        // value reaches disk.
        getSharedPreferences("Downloaded", MODE_PRIVATE).edit().putInt(String.valueOf(productId), version).apply();
        if (callback != null)
            callback.onFinished();
    }

    /**
     * Returns the backend's observable unchanged; the request runs on subscription through the
     * async RxJava adapter set up in onCreate.
     */
    public final Observable<Categories> getCategories() {
        return backend.categories();
    }
}
