/*
 * Upload and download endpoints declared as Flowables with the same paths as in NorravioApi;
 * ApiManager.getNorravioFileApi builds the service with the same interceptor chain.
 */
package norravio.android.sdk.api;

import io.reactivex.Flowable;

import norravio.android.sdk.model.Metadata;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NorravioFileApi {
    @POST("/mcmd/uploadFile")
    Flowable<Metadata> uploadFile(@Query("sndId") String sndId,
                                  @Query("sndMagic") String sndMagic,
                                  @Query("path") String remotePath,
                                  @Body RequestBody file);

    /**
     * mcmd/getFile is relative, so unlike the root-anchored upload path it keeps any path in the
     * base URL.
     */
    @GET("mcmd/getFile")
    Flowable<ResponseBody> download(@Query("sndId") String sndId,
                                    @Query("sndMagic") String sndMagic,
                                    @Query("path") String remotePath,
                                    @Query("version") String version);
}
