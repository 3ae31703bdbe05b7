package com.valletix.jalrorix.common.api;

import android.content.Context;

import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.util.http.HttpClientHolder;
import com.valletix.jalrorix.model.PostShareInfo;
import com.valletix.jalrorix.model.PraiseShareCount;
import com.valletix.jalrorix.model.SysConfig;
import com.valletix.jalrorix.model.TokenResponse;
import com.valletix.jalrorix.model.WebResult;

import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import jalrorix.booksdk.bean.BookSections;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The app's server API (retrofit, on the shared HTTP client and the server's address).
 */
public interface ApiFactory {

    static ApiFactory createDefault(Context context) {
        return new Retrofit.Builder()
                .baseUrl(HttpClientHolder.getInstance().getBaseUrl() + "/")
                .client(HttpClientHolder.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiFactory.class);
    }

    /** The app configuration, for the device described by params. */
    @POST
    Observable<SysConfig> getSysConfig(@Url String url, @Body Map<String, Object> params);

    /** Uploads an image (a multipart form) to the page's upload address. */
    @POST
    Call<WebResult> uploadImage(@Url String url, @Body RequestBody body);

    /** The access tokens of the books asked for. */
    @POST("api/app/book_token")
    Flowable<TokenResponse> requestTokens(@Body TokenResponse request);

    /** A list of books in sections (a book's sections, a book list, search results). */
    @GET
    Flowable<BookSections> getBookSections(@Url String url);

    /** A photo post's share texts and status bar buttons. */
    @GET("diary/post_info")
    Call<PostShareInfo> getPostInfo(@Query("object_id") String objectId);

    /** Praise, favorite or share a post; the answer holds the new counts. */
    @FormUrlEncoded
    @POST("diary/post_action")
    Call<PraiseShareCount> postAction(@Field("object_id") String objectId, @Field("action") String action,
                                      @Field("object_type") String objectType, @Field("fav_type") String favType);

    /** A comment on a post (a JSON body with comment, object_id and object_subtype). */
    @POST("diary/post_comment")
    Call<BaseNetResult> postComment(@Body RequestBody body);
}
