/*
 * Declares the Retrofit calls of the fulfillment backend: the app config, a session's library,
 * subscription info, Google purchase verification and cancellation, download reports and
 * categories. Each method except categories returns a Call that sends nothing until it is executed
 * or enqueued. categories returns an RxJava Observable instead, whose request runs when it is
 * subscribed to.
 */
package com.alvavex.fulfillmentkit;

import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.svenbenny.serviceplus.SubscriptionInfo;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The fulfillment backend's v5 API, relative to its base URL.
 */
public interface BackendService {
    @GET("config")
    Call<AppConfig> getApplicationConfigCall();

    @GET("issues/library")
    Call<Library> getLibraryCall(@Query("session_token") String sessionToken);

    /**
     * ids is one comma-separated string, such as HttpUtils.joinIds builds: "1,2,3".
     */
    @GET("subscriptions")
    Call<List<SubscriptionInfo>> getSubscriptionsCall(@Query("ids") String ids);

    @POST("purchases/google/verify")
    Call<ResponseBody> verifyGooglePurchaseCall(@Body Map<String, Object> body);

    /**
     * {id} in the path is filled from issueId, while file_size and session_token travel in the
     * query string.
     */
    @POST("issues/{id}/downloaded")
    Call<ResponseBody> notifyDownloadCompleteCall(@Path("id") long issueId, @Query("file_size") int fileSize,
                                                  @Query("session_token") String sessionToken);

    @POST("subscriptions/google/cancel")
    Call<Void> cancelGoogleSubscriptionCall(@Body Map<String, Object> body);

    @GET("categories")
    Observable<Categories> categories();
}
