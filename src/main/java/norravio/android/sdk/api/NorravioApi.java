/*
 * Declares the main Retrofit endpoints: login and sign-up, captcha and verification, user info,
 * file metadata, upload and download, folders, sandboxes, shortcuts, file locks and deletion.
 * ApiManager turns it into a service whose client adds the raw token as Authorization and throws
 * on unsuccessful responses. Methods returning Call run only when the caller executes or enqueues
 * them, while Flowable methods go through RxJava2CallAdapterFactory and emit the decoded body or
 * the error. Paths starting with "/" resolve at the host root and drop any path in the base URL,
 * while the others are appended to it.
 */
package norravio.android.sdk.api;

import io.reactivex.Flowable;

import java.util.ArrayList;

import norravio.android.sdk.model.CaptchaResponse;
import norravio.android.sdk.model.CreateSandboxInfo;
import norravio.android.sdk.model.CreateShortcutResult;
import norravio.android.sdk.model.DestPathBody;
import norravio.android.sdk.model.FileLockV1;
import norravio.android.sdk.model.FileLockV1Response;
import norravio.android.sdk.model.LoginBody;
import norravio.android.sdk.model.Metadata;
import norravio.android.sdk.model.MetadataList;
import norravio.android.sdk.model.NorravioObject;
import norravio.android.sdk.model.PathInternal;
import norravio.android.sdk.model.RegisterBody;
import norravio.android.sdk.model.RegisterPassCodeBody;
import norravio.android.sdk.model.RegisterPhoneBody;
import norravio.android.sdk.model.Sandbox;
import norravio.android.sdk.model.TencentCaptchaResponse;
import norravio.android.sdk.model.TfSmsBody;
import norravio.android.sdk.model.UserInfo;
import norravio.android.sdk.model.VerifyEmailBody;
import norravio.android.sdk.model.VerifyEmailResponse;
import norravio.android.sdk.model.VerifyResult;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NorravioApi {
    /**
     * sndId and sndMagic go out as query parameters, as in every other method that takes them, and
     * the lock is sent as a Gson-encoded JSON body.
     */
    @POST("/cmd/updateFileLockV1")
    Call<FileLockV1Response> updateFileLockV1(@Query("sndId") String sndId,
                                              @Query("sndMagic") String sndMagic,
                                              @Body FileLockV1 fileLock);

    @POST("mcmd/loginV2")
    Flowable<VerifyResult> mobileLoginV2(@Body LoginBody loginBody);

    @Deprecated
    @POST("cmd/loginV1")
    Flowable<VerifyResult> loginV1(@Body LoginBody loginBody);

    @GET("3rdpartysso/verify?type=mobile_wx")
    Flowable<VerifyResult> verifyWxSso(@Query("code") String code);

    @FormUrlEncoded
    @POST("3rdpartysso/binding?type=mobile_wx")
    Flowable<VerifyResult> bindWxSso(@Field("username") String username, @Field("password") String pwd, @Field("authid") String authCode);

    @POST("/mcmd/signupV2")
    Flowable<VerifyResult> userRegister(@Body RegisterBody body);

    @POST("mcmd/verifyEmailV2")
    Flowable<VerifyEmailResponse> verifyEmailV2(@Body VerifyEmailBody body);

    @GET("/mcmd/getCaptchaV2")
    Flowable<TencentCaptchaResponse> getTencentCaptchaResponse();

    @GET("/mcmd/getLoginCaptchaV2")
    Flowable<TencentCaptchaResponse> getLoginTencentCaptchaResponse(@Query("un") String un);

    @GET("cmd/getFallbackCaptchaV1")
    Flowable<CaptchaResponse> getFallbackCaptchaV1();

    @GET("cmd/getUserInfoV2?hasPreviewOnly=1")
    Flowable<UserInfo> getUserInfoV2();

    /**
     * Same endpoint as the overload above plus a start query parameter. userInfoV2Call hits it
     * again, returning a Call for synchronous or enqueued use.
     */
    @GET("cmd/getUserInfoV2?hasPreviewOnly=1")
    Flowable<UserInfo> getUserInfoV2(@Query("start") int start);

    @GET("cmd/getUserInfoV2?hasPreviewOnly=1")
    Call<UserInfo> userInfoV2Call();

    @GET("mcmd/getMetaData?list=true")
    Call<MetadataList> getMetadataList(@Query("sndId") String sndId,
                                       @Query("sndMagic") String sndMagic,
                                       @Query("path") String remotePath,
                                       @Query("etag") String eTag,
                                       @Query("marker") String marker);

    @GET("mcmd/getMetaData?list=false")
    Call<Metadata> getMetadata(@Query("sndId") String sndId,
                               @Query("sndMagic") String sndMagic,
                               @Query("path") String remotePath,
                               @Query("etag") String eTag,
                               @Query("marker") String marker);

    @GET("/cmd/getMetaDataV2")
    Call<Metadata> getMetadataV2(@Query("sndId") String sndId,
                               @Query("sndMagic") String sndMagic,
                               @Query("path") String remotePath);

    @GET("mcmd/getFile")
    Flowable<ResponseBody> download(@Query("sndId") String sndId,
                                    @Query("sndMagic") String sndMagic,
                                    @Query("path") String remotePath,
                                    @Query("version") String version);

    @GET
    Flowable<ResponseBody> download(@Url String url);

    @POST("/mcmd/mkdir")
    Call<Metadata> mkdir(@Query("sndId") String sndId,
                         @Query("sndMagic") String sndMagic,
                         @Body PathInternal remotePath);

    /**
     * Declared here as a Call and in NorravioFileApi as a Flowable; the HTTP request is the same
     * and only the call adapter differs.
     */
    @POST("/mcmd/uploadFile")
    Call<Metadata> uploadFile(@Query("sndId") String sndId,
                              @Query("sndMagic") String sndMagic,
                              @Query("path") String remotePath,
                              @Body RequestBody file);

    @GET("cmd/getSandboxDetailV1")
    Flowable<Sandbox> getSandboxDetailV1(@Query("sndId") String sndId,
                                         @Query("sndMagic") String sndMagic);

    @POST("cmd/createSandboxV1")
    Flowable<Sandbox> createSandboxV1(@Body CreateSandboxInfo body);

    @POST("/cmd/createShortcutV1")
    Flowable<CreateShortcutResult> createShortcut(@Query("sndId") String sndId,
                                                  @Query("sndMagic") String sndMagic,
                                                  @Body DestPathBody pathBody);

    /**
     * The response body is ignored (a ResponseBody, since RxJava 2 refuses the null of Void);
     * only success or the error from ApiErrorInterceptor matters.
     */
    @POST("cmd/sendTfSms")
    Flowable<ResponseBody> sendTfSms(@Body TfSmsBody tfSmsBody);

    /**
     * The list is serialized as a JSON array in the request body, next to the two query
     * parameters.
     */
    @POST("/mcmd/deleteFileV1")
    Flowable<ResponseBody> deleteNorravioFile(
            @Query("sndId") String sndId,
            @Query("sndMagic") String sndMagic,
            @Body ArrayList<NorravioObject> objectsBody
    );

    @POST("/mcmd/verifyRegPhoneV2")
    Flowable<ResponseBody> verifyRegisterPhone(@Body RegisterPassCodeBody body);

    @POST("/mcmd/sendVerifyRegPhoneMsgV2")
    Flowable<ResponseBody> sendVerifyRegisterPhoneMsg(@Body RegisterPhoneBody body);
}
