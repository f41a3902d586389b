/*
 * Keeps one lazily built Retrofit client for IFincaApiService and adds an auth interceptor once a
 * token is set. Setting or clearing the token drops the cached client, so the next getInstance
 * call rebuilds it. The base URL comes from the welrenex.api.url system property, with
 * MainActivity.ApiBaseUrl as the fallback.
 */
package ir.welrenex.code.network;

import ir.welrenex.code.MainActivity;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FincaApiService {

    private static IFincaApiService service;
    private static boolean tokenSet = false;
    private static String token;

    public static synchronized IFincaApiService getInstance() {
        if (service != null) {
            return service;
        }

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        if (tokenSet) {
            httpClient.addInterceptor(new AuthInterceptor(token));
        }

        OkHttpClient client = httpClient.build();

        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("welrenex.api.url", MainActivity.ApiBaseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(IFincaApiService.class);

        return service;
    }

    /**
     * Instances returned earlier keep their old interceptor, so callers must fetch getInstance
     * again after this call.
     */
    public static synchronized void setToken(String token) {
        FincaApiService.token = token;
        tokenSet = true;
        service = null;
    }

    public static synchronized IFincaApiService clearToken() {
        FincaApiService.token = null;
        tokenSet = false;
        service = null;

        return FincaApiService.getInstance();
    }
}
