/*
 * Builds Retrofit service objects for the HTTP APIs and keeps one instance per interface in
 * volatile static fields. Each getter checks its arguments, then uses double-checked locking on
 * ApiManager.class so only the first call creates the service. Later calls get that cached
 * instance whatever baseUrl or token they pass, until the matching forceRelease method clears the
 * field. Services built here share an OkHttp chain that sets headers, turns unsuccessful responses
 * into exceptions and adds the token as Authorization: raw for NorravioApi and NorravioFileApi,
 * with a Bearer prefix for NorravioN8NApi.
 */
package norravio.android.sdk.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import norravio.android.sdk.download.NorravioDownloadFileApi;
import norravio.android.sdk.download.NorravioDownloadFileApiImpl;
import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.internal.HttpConfig;
import norravio.android.sdk.model.ErrorDetail;
import norravio.android.sdk.util.JsonWrapper;
import norravio.android.sdk.util.NorravioUtils;
import norravio.android.sdk.util.Preconditions;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    public static final String AUTH_TOKEN = "auth_token";
    public static final String BASE_URL = "base_url";

    /**
     * Overwritten by every createServiceWithBaseUrl call and read only inside it, so it holds the
     * builder of the most recently created service.
     */
    private static Retrofit.Builder builder;
    private static volatile NorravioApi sNorravioAPI;
    private static volatile NorravioFileApi sNorravioFileApi;
    private static volatile NorravioDownloadFileApi sNorravioDownloadFileApi;

    /**
     * Interceptors run in the order added. The header interceptor rewrites the request, the error
     * interceptor passes it on and inspects what comes back, and the authentication interceptor
     * adds Authorization last before the request leaves. As a result, the error interceptor sees
     * the responses to authenticated requests. Logging is attached at level NONE, so it records
     * nothing. Retrofit.Builder.baseUrl rejects a URL whose path does not end in "/".
     */
    private static <T> T createServiceWithBaseUrl(Class<T> serviceClass, String baseUrl, final String authToken) {

        OkHttpClient.Builder httpClientbuilder = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .addInterceptor(new HeadersInterceptor(HttpConfig.getAcceptLanguage(),
                        HttpConfig.getUserAgent(),
                        NorravioUtils.getAppUserAgent()))
                .addInterceptor(new ApiErrorInterceptor());

        httpClientbuilder.addInterceptor(new AuthenticationInterceptor(authToken));
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClientbuilder.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }

    /**
     * Any response outside 200-299 becomes a thrown exception instead of a Response, so Retrofit
     * callers see a failure rather than an error body.
     */
    private static class ApiErrorInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            if (response.isSuccessful()) {
                return response;
            } else {
                ErrorDetail errorDetail = null;
                //获取Response Body
                ResponseBody responseBody = response.body();
                // string() reads and closes the body, so it can be consumed only once here. A
                // response with no body ends in NullPointerException rather than ServerException.
                if (responseBody != null) {
                    //获取Response JSON字符串
                    String jsonStr = responseBody.string();
                    //将JSON字符串转成ErrorDetail对象
                    errorDetail = JsonWrapper.fromJson(jsonStr, ErrorDetail.class);
                } else {
                    //throw exception
                    throw new NullPointerException("Response body is null");
                }
                // If no ErrorDetail came out of the body, the detail is built from the status
                // line; e.g. a 404 with message "Not Found" becomes ErrorDetail("404", "Not
                // Found", "").
                if (errorDetail == null) {
                    errorDetail = new ErrorDetail(response.code() + "", response.message(), "");
                }

                //throw a ServerException by wrapping error detail got from server
                throw new ServerException(errorDetail);
            }
        }
    }

    /**
     * Sets Authorization to the token exactly as given, replacing any Authorization header the
     * request already had.
     */
    private static class AuthenticationInterceptor implements Interceptor {

        private String authToken;

        private AuthenticationInterceptor(String authToken) {
            this.authToken = authToken;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            Request.Builder builder = original.newBuilder()
                    .header("Authorization", authToken);

            Request request = builder.build();
            return chain.proceed(request);
        }
    }

    /**
     * Same as AuthenticationInterceptor but prefixes the token; e.g. "abc" is sent as "Bearer
     * abc". In this class, getNorravioN8NApi is its only user.
     */
    private static class AuthenticationBearerInterceptor implements Interceptor {

        private String authToken;

        private AuthenticationBearerInterceptor(String authToken) {
            this.authToken = authToken;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            Request.Builder builder = original.newBuilder()
                    .header("Authorization", "Bearer " + authToken);

            Request request = builder.build();
            return chain.proceed(request);
        }
    }

    /**
     * acceptLanguage and userAgent go through Preconditions.checkNotNull, while customUserAgent
     * may be null, in which case no extra header is added.
     */
    private static class HeadersInterceptor implements Interceptor {

        private String acceptLanguage;

        private String userAgent;

        private String customUserAgent;

        private HeadersInterceptor(String acceptLanguage, String userAgent, String customUserAgent) {
            this.acceptLanguage = Preconditions.checkNotNull(acceptLanguage);
            this.userAgent = Preconditions.checkNotNull(userAgent);
            this.customUserAgent = customUserAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request original = chain.request();

            // header() replaces an existing value while addHeader() appends. The request therefore
            // leaves with the given Accept-Language and User-Agent, and with both Content-Type
            // values added after any it already had. When customUserAgent is non-null, it also
            // carries a second User-Agent header after the first.
            Request.Builder builder = original.newBuilder()
                    .header("Accept-Language", acceptLanguage)
                    .header("User-Agent", userAgent)
                    .addHeader("Content-Type", "application/json;charset=utf-8")
                    .addHeader("Content-Type", "application/octet-stream")
                    .method(original.method(), original.body());

            if (customUserAgent != null) {
                builder.addHeader("User-Agent", customUserAgent);
            }

            Request request = builder.build();
            return chain.proceed(request);
        }
    }

    /**
     * These three return whatever is cached, possibly null, without building anything; the getters
     * that take baseUrl and authToken create the services.
     */
    public static NorravioApi getsNorravioAPI() {
        return sNorravioAPI;
    }

    public static NorravioFileApi getsNorravioFileApi() {
        return sNorravioFileApi;
    }

    public static NorravioDownloadFileApi getsNorravioDownloadFileApi() {
        return sNorravioDownloadFileApi;
    }

    /**
     * Both arguments go through Preconditions.checkNotNull even when a cached instance is returned
     * and they are otherwise ignored. Because the field is volatile, a thread that sees it
     * non-null on the unlocked first check also sees the fully constructed service.
     */
    public static NorravioApi getNorravioAPI(String baseUrl, final String authToken) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(authToken);

        if (sNorravioAPI == null) {
            synchronized (ApiManager.class) {
                if (sNorravioAPI == null) {
                    sNorravioAPI = createServiceWithBaseUrl(NorravioApi.class, baseUrl, authToken);
                }
            }
        }
        return sNorravioAPI;
    }

    /**
     * for upload file
     */
    public static NorravioFileApi getNorravioFileApi(String baseUrl, final String authToken) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(authToken);

        if (sNorravioFileApi == null) {
            synchronized (ApiManager.class) {
                if (sNorravioFileApi == null) {
                    sNorravioFileApi = createServiceWithBaseUrl(NorravioFileApi.class, baseUrl, authToken);
                }
            }
        }
        return sNorravioFileApi;
    }

    /**
     * for download file
     */
    public static NorravioDownloadFileApi getNorravioDownloadApi(String baseUrl, final String authToken) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(authToken);

        if (sNorravioDownloadFileApi == null) {
            synchronized (ApiManager.class) {
                if (sNorravioDownloadFileApi == null) {
                    // Built by NorravioDownloadFileApiImpl from these values rather than by
                    // createServiceWithBaseUrl, so the private interceptors above do not apply.
                    sNorravioDownloadFileApi = new NorravioDownloadFileApiImpl(baseUrl,
                            authToken,
                            HttpConfig.getAcceptLanguage(),
                            HttpConfig.getUserAgent());
                }
            }
        }
        return sNorravioDownloadFileApi;
    }

    /**
     * Cached N8N service. Unlike the others, it is built inline with
     * AuthenticationBearerInterceptor instead of through createServiceWithBaseUrl, so it leaves
     * the shared builder field untouched.
     */
    private static volatile NorravioN8NApi sNorravioN8NApi;
    public static NorravioN8NApi getNorravioN8NApi(String baseUrl, final String authToken) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(authToken);

        if (sNorravioN8NApi == null) {
            synchronized (ApiManager.class) {
                if (sNorravioN8NApi == null) {

                    OkHttpClient.Builder httpClientbuilder = new OkHttpClient.Builder()
                            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                            .addInterceptor(new HeadersInterceptor(HttpConfig.getAcceptLanguage(),
                                    HttpConfig.getUserAgent(),
                                    NorravioUtils.getAppUserAgent()))
                            .addInterceptor(new ApiErrorInterceptor());

                    httpClientbuilder.addInterceptor(new AuthenticationBearerInterceptor(authToken));

                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .client(httpClientbuilder.build())
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
                    sNorravioN8NApi = retrofit.create(NorravioN8NApi.class);

                }
            }
        }
        return sNorravioN8NApi;
    }

    /**
     * Clearing a field does not affect requests already made through the old instance; the next
     * getter call that takes arguments builds a new one.
     */
    public static void forceReleaseNorravioApi() {
        sNorravioAPI = null;
    }

    public static void forceReleaseNorravioUploadFileApi() {
        sNorravioFileApi = null;
    }

    public static void forceReleaseNorravioDownloadFileApi() {
        sNorravioDownloadFileApi = null;
    }

    public static void forceReleaseNorravioN8NApi() {
        sNorravioN8NApi = null;
    }

    /**
     * Needed before a new token or base URL can take effect, since the getters otherwise keep
     * returning services bound to the first values they saw.
     */
    public static void forceReleaseApis() {
        forceReleaseNorravioApi();
        forceReleaseNorravioUploadFileApi();
        forceReleaseNorravioDownloadFileApi();
        forceReleaseNorravioN8NApi();
    }
}
