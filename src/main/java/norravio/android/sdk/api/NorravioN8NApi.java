/*
 * Posts an activation body as JSON to one fixed webhook path at the host root, with Bearer
 * authentication added by ApiManager.
 */
package norravio.android.sdk.api;

import io.reactivex.Flowable;

import norravio.android.sdk.model.OceanEngineActivateBody;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NorravioN8NApi {

    @POST("/webhook/WEBHOOK_ID")
    Flowable<ResponseBody> reportActivate(@Body OceanEngineActivateBody oceanEngineActivateBody);

}
