/*
 * Declares the server's endpoints for Retrofit, which generates the implementation. Each method
 * returns an RxJava Observable that makes its POST when subscribed and emits the parsed response.
 * Form calls send every @Field as text and leave out null values, while the multipart calls need
 * each value already wrapped as a RequestBody. A MultipartBody.Part parameter brings its own name
 * and headers, so its @Part has none. In updateProfile the avatar part's name holds a quote and a
 * filename, so its Content-Disposition header reads name="avatar"; filename="avatar.jpg" and the
 * body goes as a file.
 */
package com.zalnorex.livepsychic.api;

import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.api.response.BalanceResponse;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.api.response.PsychicResponse;
import com.zalnorex.livepsychic.api.response.ValidateBalanceResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import com.zalnorex.livepsychic.api.response.BlockedAdvisorStatusResponse;
import com.zalnorex.livepsychic.api.response.FavouriteStatusResponse;
import com.zalnorex.livepsychic.api.response.MessageCostResponse;
import com.zalnorex.livepsychic.api.response.TestimonialResponse;
import com.zalnorex.livepsychic.api.response.MyTestimonialResponse;
import com.zalnorex.livepsychic.api.response.NextAvailabilityResponse;
import com.zalnorex.livepsychic.api.response.PsychicRateResponse;
import com.zalnorex.livepsychic.api.response.RefundRequestResponse;
import com.zalnorex.livepsychic.api.response.StatusOptionsResponse;
import com.zalnorex.livepsychic.api.response.PsychicListResponse;
import com.zalnorex.livepsychic.api.response.FreeCreditResponse;
import com.zalnorex.livepsychic.api.response.SpecializationListResponse;
import com.zalnorex.livepsychic.api.response.PsychicServiceListResponse;
import com.zalnorex.livepsychic.api.response.LoginResponse;
import com.zalnorex.livepsychic.api.response.BadgesResponse;
import com.zalnorex.livepsychic.api.response.ImportantMessagesResponse;
import com.zalnorex.livepsychic.api.response.InAppServiceResponse;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import com.zalnorex.livepsychic.api.response.ChatMessageListResponse;
import com.zalnorex.livepsychic.api.response.MessagesLeftResponse;
import com.zalnorex.livepsychic.api.response.ClientProfileResponse;
import com.zalnorex.livepsychic.api.response.PsychicStatusResponse;
import com.zalnorex.livepsychic.api.response.RefundReasonResponse;
import com.zalnorex.livepsychic.api.response.PhotoGalleryResponse;
import com.zalnorex.livepsychic.api.response.SendMessageResponse;
import com.zalnorex.livepsychic.api.response.LiveChatSessionResponse;
import com.zalnorex.livepsychic.api.response.TwilioAccessTokenResponse;
import com.zalnorex.livepsychic.api.response.CallStatusResponse;
import com.zalnorex.livepsychic.api.response.CallValidationResponse;
import com.zalnorex.livepsychic.api.response.VerificationStatusResponse;
import com.zalnorex.livepsychic.api.response.BlockedAdvisorsResponse;
import com.zalnorex.livepsychic.api.response.UserProfileResponse;
import com.zalnorex.livepsychic.api.response.ReferralResponse;
import com.zalnorex.livepsychic.api.response.ReferralEarningsResponse;
import com.zalnorex.livepsychic.api.response.ReferralStatementResponse;
import com.zalnorex.livepsychic.api.response.PaymentDetailsResponse;
import com.zalnorex.livepsychic.api.response.CreditPackResponse;
import com.zalnorex.livepsychic.api.response.CreditHistoryResponse;
import rx.Observable;

/**
 * The app's REST API. Every call is a form POST to the endpoint of its own name; the first two
 * arguments are the app key and the API version.
 */
public interface ApiClient {

    /**
     * Interface fields are implicitly public static final, so this is one compile-time constant
     * read as ApiClient.apiKey. It does not fill the apiKey parameters by itself; each call must
     * be passed it.
     */
    String apiKey = "YOUR_API_KEY";
    /**
     * Also public static final. As an int field it goes on the wire as the decimal text "10".
     */
    int version = 10;

    /**
     * Needs no session, since only the key and the version are sent.
     */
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

    /**
     * Reads a profile by id and takes no accessToken, unlike the favourite and block calls below.
     */
    @FormUrlEncoded
    @POST("getPsychicProfile")
    Observable<PsychicResponse> getPsychicProfile(@Field("apiKey") String apiKey, @Field("version") int version,
                                                  @Field("psychicId") int psychicId);

    /**
     * The user whose balance is read is named only by accessToken.
     */
    @FormUrlEncoded
    @POST("getBalance")
    Observable<BalanceResponse> getBalance(@Field("apiKey") String apiKey, @Field("version") int version,
                                           @Field("accessToken") String accessToken);

    /**
     * Checks the conditions for the session's user to message psychicId. The answer parses into
     * ValidateBalanceResponse.
     */
    @FormUrlEncoded
    @POST("checkConditionsForSendMessage")
    Observable<ValidateBalanceResponse> checkConditionsForSendMessage(@Field("apiKey") String apiKey, @Field("version") int version,
                                                                      @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    /**
     * addFavorite and removeFavorite take the same fields and both reply with BaseResponse, so one
     * result handler serves either.
     */
    @FormUrlEncoded
    @POST("addFavorite")
    Observable<BaseResponse> addFavorite(@Field("apiKey") String apiKey, @Field("version") int version,
                                         @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    /**
     * Takes the same psychicId as addFavorite.
     */
    @FormUrlEncoded
    @POST("removeFavorite")
    Observable<BaseResponse> removeFavorite(@Field("apiKey") String apiKey, @Field("version") int version,
                                            @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    /**
     * psychicId is a String here and an int elsewhere. A form field is text on the wire either
     * way, so 12 and "12" send the same bytes.
     */
    @FormUrlEncoded
    @POST("checkIsFavourite")
    Observable<FavouriteStatusResponse> checkIsFavourite(@Field("apiKey") String apiKey, @Field("version") int version,
                                                         @Field("accessToken") String accessToken, @Field("psychicId") String psychicId);

    /**
     * Replies with the block state for psychicId, which blockAdvisor and unblockAdvisor below set.
     */
    @FormUrlEncoded
    @POST("blockedAdvisorStatus")
    Observable<BlockedAdvisorStatusResponse> blockedAdvisorStatus(@Field("apiKey") String apiKey, @Field("version") int version,
                                                                  @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    /**
     * blockAdvisor and unblockAdvisor take the same fields and reply with BaseResponse.
     */
    @FormUrlEncoded
    @POST("blockAdvisor")
    Observable<BaseResponse> blockAdvisor(@Field("apiKey") String apiKey, @Field("version") int version,
                                          @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    @FormUrlEncoded
    @POST("unblockAdvisor")
    Observable<BaseResponse> unblockAdvisor(@Field("apiKey") String apiKey, @Field("version") int version,
                                            @Field("accessToken") String accessToken, @Field("psychicId") int psychicId);

    /** accessToken may be null (not sent): anyone may read an advisor's testimonials. */
    @FormUrlEncoded
    @POST("getTestimonials")
    Observable<TestimonialResponse> getTestimonials(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                                    @Field("order") String order, @Field("page") int page,
                                                    @Field("pageSize") int pageSize);

    /**
     * amount is a double and goes as Double.toString text, so 5 becomes "5.0" and 2.5 stays "2.5".
     */
    @FormUrlEncoded
    @POST("giveBonus")
    Observable<BaseResponse> giveBonus(@Field("apiKey") String apiKey, @Field("version") int version,
                                       @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                       @Field("amount") double amount);

    /**
     * Sends only the key and the version.
     */
    @FormUrlEncoded
    @POST("getMessageCost")
    Observable<MessageCostResponse> getMessageCost(@Field("apiKey") String apiKey, @Field("version") int version);

    /**
     * Reads the session advisor's rates. changeCost below replies with the same
     * PsychicRateResponse, so one handler can read both replies.
     */
    @FormUrlEncoded
    @POST("getPsychicRates")
    Observable<PsychicRateResponse> getPsychicRates(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken);

    /**
     * All four costs go in one request as Double.toString text, so 3 becomes "3.0". double
     * parameters can't be null, so all four are always sent, even when a caller changes only one
     * of them.
     */
    @FormUrlEncoded
    @POST("changeCost")
    Observable<PsychicRateResponse> changeCost(@Field("apiKey") String apiKey, @Field("version") int version,
                                               @Field("accessToken") String accessToken, @Field("messageCost") double messageCost,
                                               @Field("callCost") double callCost, @Field("videoCallCost") double videoCallCost,
                                               @Field("liveChatCost") double liveChatCost);

    /**
     * rank goes as decimal text. reserve below sends the same rank field together with a date.
     */
    @FormUrlEncoded
    @POST("nextAvailability")
    Observable<NextAvailabilityResponse> nextAvailability(@Field("apiKey") String apiKey, @Field("version") int version,
                                                          @Field("accessToken") String accessToken, @Field("rank") int rank);

    /**
     * date is plain text in whatever format the caller builds. A null date is left out of the
     * form.
     */
    @FormUrlEncoded
    @POST("reserve")
    Observable<BaseResponse> reserve(@Field("apiKey") String apiKey, @Field("version") int version,
                                     @Field("accessToken") String accessToken, @Field("date") String date,
                                     @Field("rank") int rank);

    /**
     * Paged by page and pageSize, both sent as decimal text. getOperatorRequests and
     * getOperatorRefunds take identical fields and both parse into RefundRequestResponse, so one
     * list handler can read either.
     */
    @FormUrlEncoded
    @POST("getOperatorRequests")
    Observable<RefundRequestResponse> getOperatorRequests(@Field("apiKey") String apiKey, @Field("version") int version,
                                                          @Field("accessToken") String accessToken, @Field("page") int page,
                                                          @Field("pageSize") int pageSize);

    /**
     * Same fields and reply type as getOperatorRequests; only the path differs.
     */
    @FormUrlEncoded
    @POST("getOperatorRefunds")
    Observable<RefundRequestResponse> getOperatorRefunds(@Field("apiKey") String apiKey, @Field("version") int version,
                                                         @Field("accessToken") String accessToken, @Field("page") int page,
                                                         @Field("pageSize") int pageSize);

    /**
     * requestId names one refund request. reason is free text and is left out of the form when
     * null.
     */
    @FormUrlEncoded
    @POST("rejectRequestRefund")
    Observable<BaseResponse> rejectRequestRefund(@Field("apiKey") String apiKey, @Field("version") int version,
                                                 @Field("accessToken") String accessToken, @Field("requestId") int requestId,
                                                 @Field("reason") String reason);

    @FormUrlEncoded
    @POST("getMyServiceTestimonials")
    Observable<MyTestimonialResponse> getMyServiceTestimonials(@Field("apiKey") String apiKey, @Field("version") int version,
                                                               @Field("accessToken") String accessToken, @Field("sort") String sort,
                                                               @Field("approved") int approved, @Field("query") String query,
                                                               @Field("page") int page, @Field("pageSize") int pageSize);

    /**
     * Identical fields to getMyServiceTestimonials; only the path differs.
     */
    @FormUrlEncoded
    @POST("getPsychicMyServiceTestimonials")
    Observable<MyTestimonialResponse> getPsychicMyServiceTestimonials(@Field("apiKey") String apiKey, @Field("version") int version,
                                                                      @Field("accessToken") String accessToken, @Field("sort") String sort,
                                                                      @Field("approved") int approved, @Field("query") String query,
                                                                      @Field("page") int page, @Field("pageSize") int pageSize);

    /**
     * The delete, reject and approve calls each take just one testimonialId and reply with
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("deleteServiceTestimonial")
    Observable<BaseResponse> deleteServiceTestimonial(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken, @Field("testimonialId") int testimonialId);

    /**
     * Same fields as deleteServiceTestimonial.
     */
    @FormUrlEncoded
    @POST("rejectServiceTestimonial")
    Observable<BaseResponse> rejectServiceTestimonial(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken, @Field("testimonialId") int testimonialId);

    /**
     * Same fields as deleteServiceTestimonial.
     */
    @FormUrlEncoded
    @POST("approveServiceTestimonial")
    Observable<BaseResponse> approveServiceTestimonial(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken, @Field("testimonialId") int testimonialId);

    /**
     * Sends only the session, and the reply parses into StatusOptionsResponse.
     */
    @FormUrlEncoded
    @POST("getScheduleOptions")
    Observable<StatusOptionsResponse> getScheduleOptions(@Field("apiKey") String apiKey, @Field("version") int version,
                                                         @Field("accessToken") String accessToken);

    /**
     * The four channel fields and status are ints sent as decimal text. startTime, endTime,
     * timezone, details and frequency are free text whose format the caller sets. A null String
     * among them is left out of the form.
     */
    @FormUrlEncoded
    @POST("createStatusSchedule")
    Observable<BaseResponse> createStatusSchedule(@Field("apiKey") String apiKey, @Field("version") int version,
                                                  @Field("accessToken") String accessToken, @Field("timezone") String timezone,
                                                  @Field("details") String details, @Field("startTime") String startTime,
                                                  @Field("endTime") String endTime, @Field("message") int message,
                                                  @Field("liveChat") int liveChat, @Field("phone") int phone,
                                                  @Field("video") int video, @Field("status") int status,
                                                  @Field("frequency") String frequency);

    /**
     * Takes the same fields as createStatusSchedule after a leading scheduleId. Its int fields
     * can't be null, so they are always resent.
     */
    @FormUrlEncoded
    @POST("updateStatusSchedule")
    Observable<BaseResponse> updateStatusSchedule(@Field("apiKey") String apiKey, @Field("version") int version,
                                                  @Field("accessToken") String accessToken, @Field("scheduleId") int scheduleId,
                                                  @Field("timezone") String timezone, @Field("details") String details,
                                                  @Field("startTime") String startTime, @Field("endTime") String endTime,
                                                  @Field("message") int message, @Field("liveChat") int liveChat,
                                                  @Field("phone") int phone, @Field("video") int video,
                                                  @Field("status") int status, @Field("frequency") String frequency);

    /**
     * Needs only the scheduleId beyond the session.
     */
    @FormUrlEncoded
    @POST("deleteStatusSchedule")
    Observable<BaseResponse> deleteStatusSchedule(@Field("apiKey") String apiKey, @Field("version") int version,
                                                  @Field("accessToken") String accessToken, @Field("scheduleId") int scheduleId);

    /**
     * accessToken comes here after the filters instead of third, so arguments must follow this
     * order. favourites is a boolean sent as "true" or "false", while hideOffline is an int. A
     * null keyword, sort, specialization or accessToken is left out of the form.
     */
    @FormUrlEncoded
    @POST("getPsychics")
    Observable<PsychicListResponse> getPsychics(@Field("apiKey") String apiKey, @Field("version") int version,
                                                @Field("keyword") String keyword, @Field("sort") String sort,
                                                @Field("hideOffline") int hideOffline, @Field("specialization") String specialization,
                                                @Field("page") int page, @Field("pageSize") int pageSize,
                                                @Field("accessToken") String accessToken, @Field("favourites") boolean favourites);

    /**
     * androidId goes alongside accessToken as a plain field and is left out when null.
     */
    @FormUrlEncoded
    @POST("getFreeCreditSettings")
    Observable<FreeCreditResponse> getFreeCreditSettings(@Field("apiKey") String apiKey, @Field("version") int version,
                                                         @Field("accessToken") String accessToken, @Field("androidId") String androidId);

    /**
     * Needs only the key and the version.
     */
    @FormUrlEncoded
    @POST("getSpecializationList")
    Observable<SpecializationListResponse> getSpecializationList(@Field("apiKey") String apiKey, @Field("version") int version);

    /**
     * No accessToken, so query and paging alone choose the rows. A null query is left out.
     */
    @FormUrlEncoded
    @POST("getServices")
    Observable<PsychicServiceListResponse> getServices(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("query") String query, @Field("page") int page,
                                                       @Field("pageSize") int pageSize);

    /**
     * email and password go as plain form fields in the request body.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<LoginResponse> login(@Field("apiKey") String apiKey, @Field("version") int version,
                                    @Field("email") String email, @Field("password") String password);

    /**
     * The reply parses into BadgesResponse. markBadgeAsRead below names one badge by a type
     * string.
     */
    @FormUrlEncoded
    @POST("getBadges")
    Observable<BadgesResponse> getBadges(@Field("apiKey") String apiKey, @Field("version") int version,
                                         @Field("accessToken") String accessToken);

    /**
     * type is free text and is left out of the form when null.
     */
    @FormUrlEncoded
    @POST("markBadgeAsRead")
    Observable<BaseResponse> markBadgeAsRead(@Field("apiKey") String apiKey, @Field("version") int version,
                                             @Field("accessToken") String accessToken, @Field("type") String type);

    /**
     * Sends only the session, and the reply parses into ImportantMessagesResponse.
     */
    @FormUrlEncoded
    @POST("getImportantMessages")
    Observable<ImportantMessagesResponse> getImportantMessages(@Field("apiKey") String apiKey, @Field("version") int version,
                                                               @Field("accessToken") String accessToken);

    /**
     * rating is an int, so it is always sent, and a null text is left out of the form.
     */
    @FormUrlEncoded
    @POST("writeTestimonial")
    Observable<BaseResponse> writeTestimonial(@Field("apiKey") String apiKey, @Field("version") int version,
                                              @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                              @Field("rating") int rating, @Field("text") String text);

    /**
     * Targets psychicId with a free-text reason, which is left out when null.
     */
    @FormUrlEncoded
    @POST("requestRefund")
    Observable<BaseResponse> requestRefund(@Field("apiKey") String apiKey, @Field("version") int version,
                                           @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                           @Field("reason") String reason);

    /**
     * Takes only psychicId beyond the key and the version, with no session.
     */
    @FormUrlEncoded
    @POST("getPsychicServices")
    Observable<InAppServiceResponse> getPsychicServices(@Field("apiKey") String apiKey, @Field("version") int version,
                                                        @Field("psychicId") int psychicId);

    /**
     * sku and purchaseToken pass through as text. buyCredit below takes the same pair.
     */
    @FormUrlEncoded
    @POST("buyService")
    Observable<BaseResponse> buyService(@Field("apiKey") String apiKey, @Field("version") int version,
                                        @Field("accessToken") String accessToken, @Field("sku") String sku,
                                        @Field("purchaseToken") String purchaseToken);

    /** A window of the conversation with the other user, newest first (order 1) or oldest first (0). */
    @FormUrlEncoded
    @POST("getChatMessageList")
    Observable<ChatMessageListResponse> getChatMessageList(@Field("apiKey") String apiKey, @Field("version") int version,
                                                           @Field("accessToken") String accessToken, @Field("userId") int userId,
                                                           @Field("page") int page, @Field("limit") int limit,
                                                           @Field("order") int order);

    /** A client's question; a stock photo goes as imageStyleKey and imageId instead of an attachment. */
    @Multipart
    @POST("sendQuestion")
    Observable<SendMessageResponse> sendQuestion(@Part("apiKey") RequestBody apiKey, @Part("version") RequestBody version,
                                                 @Part("accessToken") RequestBody accessToken, @Part("psychicId") RequestBody psychicId,
                                                 @Part("message") RequestBody message, @Part("type") RequestBody type,
                                                 @Part MultipartBody.Part attachment, @Part("imageStyleKey") RequestBody imageStyleKey,
                                                 @Part("imageId") RequestBody imageId);

    /** An advisor's answer; answerType "paid" answers a waiting question, "free" answers nothing. */
    @Multipart
    @POST("sendAnswer")
    Observable<SendMessageResponse> sendAnswer(@Part("apiKey") RequestBody apiKey, @Part("version") RequestBody version,
                                               @Part("accessToken") RequestBody accessToken, @Part("clientId") RequestBody clientId,
                                               @Part("message") RequestBody message, @Part("answerType") RequestBody answerType,
                                               @Part("type") RequestBody type, @Part MultipartBody.Part attachment);

    /**
     * userId is the other user of the conversation, as in getChatMessageList.
     */
    @FormUrlEncoded
    @POST("markAsRead")
    Observable<BaseResponse> markAsRead(@Field("apiKey") String apiKey, @Field("version") int version,
                                        @Field("accessToken") String accessToken, @Field("userId") int userId);

    /**
     * Keyed by clientId as well as the session, and the reply parses into MessagesLeftResponse.
     */
    @FormUrlEncoded
    @POST("getMessagesLeft")
    Observable<MessagesLeftResponse> getMessagesLeft(@Field("apiKey") String apiKey, @Field("version") int version,
                                                     @Field("accessToken") String accessToken, @Field("clientId") int clientId);

    /** A client deletes (reason empty) or an advisor refunds (reason given) the last unanswered question. */
    @FormUrlEncoded
    @POST("deleteMessage")
    Observable<BaseResponse> deleteMessage(@Field("apiKey") String apiKey, @Field("version") int version,
                                           @Field("accessToken") String accessToken, @Field("messageId") int messageId,
                                           @Field("reason") String reason);

    /**
     * No session, since the reasons are requested with only the key and the version.
     */
    @FormUrlEncoded
    @POST("getRefundReasonList")
    Observable<RefundReasonResponse> getRefundReasonList(@Field("apiKey") String apiKey, @Field("version") int version);

    /**
     * Reads the statuses that changeStatus below sends. Both reply with PsychicStatusResponse.
     */
    @FormUrlEncoded
    @POST("getPsychicStatus")
    Observable<PsychicStatusResponse> getPsychicStatus(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("accessToken") String accessToken);

    /** away is "true" or "false". */
    @FormUrlEncoded
    @POST("changeStatus")
    Observable<PsychicStatusResponse> changeStatus(@Field("apiKey") String apiKey, @Field("version") int version,
                                                   @Field("accessToken") String accessToken, @Field("chatStatus") String chatStatus,
                                                   @Field("phoneStatus") String phoneStatus, @Field("videoStatus") String videoStatus,
                                                   @Field("liveChatStatus") String liveChatStatus, @Field("away") String away);

    /**
     * clientId picks whose profile is read, and accessToken gives the session of the user asking.
     */
    @FormUrlEncoded
    @POST("getClientProfile")
    Observable<ClientProfileResponse> getClientProfile(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("accessToken") String accessToken, @Field("clientId") int clientId);

    /** The stock photos a client may send. */
    @FormUrlEncoded
    @POST("getPhotoGallery")
    Observable<PhotoGalleryResponse> getPhotoGallery(@Field("apiKey") String apiKey, @Field("version") int version,
                                                     @Field("accessToken") String accessToken);

    /** Starts a live chat with the advisor, or with rejoin only returns the one already open. */
    @FormUrlEncoded
    @POST("startLiveChat")
    Observable<LiveChatSessionResponse> startLiveChat(@Field("apiKey") String apiKey, @Field("version") int version,
                                                      @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                                      @Field("rejoin") boolean rejoin);

    /** The session's state and its messages after afterId; bills the minutes begun meanwhile. */
    @FormUrlEncoded
    @POST("getLiveChatMessages")
    Observable<LiveChatSessionResponse> getLiveChatMessages(@Field("apiKey") String apiKey, @Field("version") int version,
                                                            @Field("accessToken") String accessToken, @Field("sessionId") int sessionId,
                                                            @Field("afterId") int afterId);

    /**
     * Like getLiveChatMessages, it sends afterId and parses into the same LiveChatSessionResponse,
     * so the caller can handle both replies alike.
     */
    @FormUrlEncoded
    @POST("sendLiveChatMessage")
    Observable<LiveChatSessionResponse> sendLiveChatMessage(@Field("apiKey") String apiKey, @Field("version") int version,
                                                            @Field("accessToken") String accessToken, @Field("sessionId") int sessionId,
                                                            @Field("message") String message, @Field("afterId") int afterId);

    /**
     * Takes only the sessionId, and the reply is again a LiveChatSessionResponse.
     */
    @FormUrlEncoded
    @POST("endLiveChat")
    Observable<LiveChatSessionResponse> endLiveChat(@Field("apiKey") String apiKey, @Field("version") int version,
                                                    @Field("accessToken") String accessToken, @Field("sessionId") int sessionId);

    /** The voice provider's access token for the session's user; pushChannel is the push service for incoming calls. */
    @FormUrlEncoded
    @POST("getTwilioAccessToken")
    Observable<TwilioAccessTokenResponse> getTwilioAccessToken(@Field("apiKey") String apiKey, @Field("version") int version,
                                                               @Field("accessToken") String accessToken, @Field("pushChannel") String pushChannel);

    /** field: "call_status" (the caller's leg) or "dial_call_status" (the called party's leg). */
    @FormUrlEncoded
    @POST("callStatus")
    Observable<CallStatusResponse> callStatus(@Field("apiKey") String apiKey, @Field("version") int version,
                                              @Field("accessToken") String accessToken, @Field("callSid") String callSid,
                                              @Field("field") String field);

    /**
     * deviceType is an int sent as decimal text. Phone and video validation take identical fields
     * and share CallValidationResponse.
     */
    @FormUrlEncoded
    @POST("phoneCallValidation")
    Observable<CallValidationResponse> phoneCallValidation(@Field("apiKey") String apiKey, @Field("version") int version,
                                                           @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                                           @Field("deviceType") int deviceType);

    /**
     * Same fields as phoneCallValidation; only the path differs.
     */
    @FormUrlEncoded
    @POST("videoCallValidation")
    Observable<CallValidationResponse> videoCallValidation(@Field("apiKey") String apiKey, @Field("version") int version,
                                                           @Field("accessToken") String accessToken, @Field("psychicId") int psychicId,
                                                           @Field("deviceType") int deviceType);

    /**
     * Names the user only by accessToken, and the reply parses into BlockedAdvisorsResponse.
     */
    @FormUrlEncoded
    @POST("getBlockedAdvisors")
    Observable<BlockedAdvisorsResponse> getBlockedAdvisors(@Field("apiKey") String apiKey, @Field("version") int version,
                                                           @Field("accessToken") String accessToken);

    /**
     * The reply parses into VerificationStatusResponse. The send, verify and upload calls below
     * use the same session.
     */
    @FormUrlEncoded
    @POST("getVerificationStatus")
    Observable<VerificationStatusResponse> getVerificationStatus(@Field("apiKey") String apiKey, @Field("version") int version,
                                                                 @Field("accessToken") String accessToken);

    /** Ends the live broadcast of userId, who must be the session's user. */
    @FormUrlEncoded
    @POST("forceDisconnectBroadcast")
    Observable<BaseResponse> forceDisconnectBroadcast(@Field("apiKey") String apiKey, @Field("version") int version,
                                                      @Field("accessToken") String accessToken, @Field("userId") int userId);

    /**
     * Reads the profile of the session's user, which updateProfile below changes.
     */
    @FormUrlEncoded
    @POST("getProfile")
    Observable<UserProfileResponse> getProfile(@Field("apiKey") String apiKey, @Field("version") int version,
                                               @Field("accessToken") String accessToken);

    /**
     * Changes the session user's profile; a null part leaves its field as it is. The avatar is a
     * JPEG file part; deleteAvatar "1" removes the avatar when no new one comes with it.
     */
    @Multipart
    @POST("updateProfile")
    Observable<BaseResponse> updateProfile(@Part("apiKey") RequestBody apiKey, @Part("version") RequestBody version,
                                           @Part("accessToken") RequestBody accessToken, @Part("name") RequestBody name,
                                           @Part("email") RequestBody email, @Part("password") RequestBody password,
                                           @Part("dateOfBirth") RequestBody dateOfBirth, @Part("gender") RequestBody gender,
                                           @Part("avatar\"; filename=\"avatar.jpg") RequestBody avatar,
                                           @Part("gcmToken") RequestBody gcmToken, @Part("deviceType") RequestBody deviceType,
                                           @Part("deleteAvatar") RequestBody deleteAvatar, @Part("appVersion") RequestBody appVersion,
                                           @Part("showAvatarOnTestimonials") RequestBody showAvatarOnTestimonials,
                                           @Part("displayName") RequestBody displayName);

    /**
     * The referral calls identify the user only by accessToken.
     */
    @FormUrlEncoded
    @POST("referralInfo")
    Observable<ReferralResponse> referralInfo(@Field("apiKey") String apiKey, @Field("version") int version,
                                              @Field("accessToken") String accessToken);

    /**
     * Sends only the session, and the reply parses into ReferralEarningsResponse.
     */
    @FormUrlEncoded
    @POST("referralEarnings")
    Observable<ReferralEarningsResponse> referralEarnings(@Field("apiKey") String apiKey, @Field("version") int version,
                                                          @Field("accessToken") String accessToken);

    /** month is a short month name ("Jan") and year four digits; either empty means any. */
    @FormUrlEncoded
    @POST("referralStatements")
    Observable<ReferralStatementResponse> referralStatements(@Field("apiKey") String apiKey, @Field("version") int version,
                                                             @Field("accessToken") String accessToken, @Field("page") int page,
                                                             @Field("pageSize") int pageSize, @Field("month") String month,
                                                             @Field("year") String year);

    /**
     * Takes no amount; only the session is sent.
     */
    @FormUrlEncoded
    @POST("referralCashout")
    Observable<BaseResponse> referralCashout(@Field("apiKey") String apiKey, @Field("version") int version,
                                             @Field("accessToken") String accessToken);

    /** Turns the referral balance into credit. */
    @FormUrlEncoded
    @POST("referralRedeem")
    Observable<BaseResponse> referralRedeem(@Field("apiKey") String apiKey, @Field("version") int version,
                                            @Field("accessToken") String accessToken);

    /**
     * The code sent here is checked by verifyEmailCode below, and both values go as text fields.
     */
    @FormUrlEncoded
    @POST("sendEmailVerificationCode")
    Observable<BaseResponse> sendEmailVerificationCode(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("accessToken") String accessToken, @Field("email") String email);

    /**
     * code goes as text, so any leading zeros are kept.
     */
    @FormUrlEncoded
    @POST("verifyEmailCode")
    Observable<BaseResponse> verifyEmailCode(@Field("apiKey") String apiKey, @Field("version") int version,
                                             @Field("accessToken") String accessToken, @Field("code") String code);

    /**
     * phone is plain text in whatever format the caller gives, and the code comes back through
     * verifyPhoneCode.
     */
    @FormUrlEncoded
    @POST("sendPhoneVerificationCode")
    Observable<BaseResponse> sendPhoneVerificationCode(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("accessToken") String accessToken, @Field("phone") String phone);

    /**
     * code goes as text, so any leading zeros are kept.
     */
    @FormUrlEncoded
    @POST("verifyPhoneCode")
    Observable<BaseResponse> verifyPhoneCode(@Field("apiKey") String apiKey, @Field("version") int version,
                                             @Field("accessToken") String accessToken, @Field("code") String code);

    /** proofType "id_proof" or "address_proof"; proof is the photo's file part. */
    @Multipart
    @POST("uploadVerificationProof")
    Observable<BaseResponse> uploadVerificationProof(@Part("apiKey") RequestBody apiKey, @Part("version") RequestBody version,
                                                     @Part("accessToken") RequestBody accessToken, @Part("proofType") RequestBody proofType,
                                                     @Part MultipartBody.Part proof);

    /**
     * Sends only the session, and the reply parses into PaymentDetailsResponse.
     */
    @FormUrlEncoded
    @POST("getPaymentDetails")
    Observable<PaymentDetailsResponse> getPaymentDetails(@Field("apiKey") String apiKey, @Field("version") int version,
                                                         @Field("accessToken") String accessToken);

    /**
     * Both fields are plain text, and a null one is left out of the form.
     */
    @FormUrlEncoded
    @POST("savePaymentDetails")
    Observable<BaseResponse> savePaymentDetails(@Field("apiKey") String apiKey, @Field("version") int version,
                                                @Field("accessToken") String accessToken, @Field("fullName") String fullName,
                                                @Field("paypalEmail") String paypalEmail);

    /**
     * No session, since the packs are listed with only the key and the version.
     */
    @FormUrlEncoded
    @POST("getCreditPacks")
    Observable<CreditPackResponse> getCreditPacks(@Field("apiKey") String apiKey, @Field("version") int version);

    /** Adds the pack of the sku to the balance once the store's purchase token checks out. */
    @FormUrlEncoded
    @POST("buyCredit")
    Observable<BaseResponse> buyCredit(@Field("apiKey") String apiKey, @Field("version") int version,
                                       @Field("accessToken") String accessToken, @Field("sku") String sku,
                                       @Field("purchaseToken") String purchaseToken);

    /**
     * Only the session is sent, and the reply parses into CreditHistoryResponse.
     */
    @FormUrlEncoded
    @POST("getCreditHistory")
    Observable<CreditHistoryResponse> getCreditHistory(@Field("apiKey") String apiKey, @Field("version") int version,
                                                       @Field("accessToken") String accessToken);

    /**
     * One message to each advisor of advisorIds (comma-separated), each charged at that advisor's
     * message cost; a stock photo goes as imageName and imageId instead of an attachment.
     */
    @Multipart
    @POST("sendBulkMessages")
    Observable<BaseResponse> sendBulkMessages(@Part("apiKey") RequestBody apiKey, @Part("version") RequestBody version,
                                              @Part("accessToken") RequestBody accessToken, @Part("advisorIds") RequestBody advisorIds,
                                              @Part("message") RequestBody message, @Part("type") RequestBody type,
                                              @Part MultipartBody.Part attachment, @Part("imageName") RequestBody imageName,
                                              @Part("imageId") RequestBody imageId);
}
