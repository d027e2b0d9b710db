package com.zalnorex.livepsychic.api;

import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.api.response.BalanceResponse;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.api.response.PsychicResponse;
import com.zalnorex.livepsychic.api.response.ValidateBalanceResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The app's REST API. Every call is a form POST to the endpoint of its own name; the first two
 * arguments are the app key and the API version.
 */
public interface ApiClient {

    String accessToken = "YOUR_API_KEY";
    int version = 10;

    @FormUrlEncoded
    @POST("appSettings")
    Observable<AppSettingsResponse> appSettings(@Field("apiKey") String apiKey, @Field("version") int version);

    @FormUrlEncoded
    @POST("logScreenViews")
    Observable<BaseResponse> logScreenViews(@Field("apiKey") String apiKey, @Field("version") int version,
                                            @Field("accessToken") String accessToken, @Field("screenName") String screenName,
                                            @Field("screenClass") String screenClass, @Field("platform") String platform,
                                            @Field("brand") String brand, @Field("model") String model,
                                            @Field("os") String os, @Field("appVersion") String appVersion);

    @FormUrlEncoded
    @POST("getPsychicProfile")
    Observable<PsychicResponse> getPsychicProfile(@Field("apiKey") String apiKey, @Field("version") int version,
                                                  @Field("psychicId") int psychicId);

    @FormUrlEncoded
    @POST("getBalance")
    Observable<BalanceResponse> getBalance(@Field("apiKey") String apiKey, @Field("version") int version,
                                           @Field("accessToken") String accessToken);

    @FormUrlEncoded
    @POST("checkConditionsForSendMessage")
    Observable<ValidateBalanceResponse> checkConditionsForSendMessage(@Field("apiKey") String apiKey, @Field("version") int version,
                                                                      @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);
}
