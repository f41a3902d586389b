/*
 * Retrofit endpoint that GETs an arbitrary URL and returns the raw, unconverted response body.
 */
package ir.welrenex.code.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FileDownloadService {

    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);


}
