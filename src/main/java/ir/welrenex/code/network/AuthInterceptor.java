/*
 * Gives each request through its OkHttp client a Bearer Authorization header, built from the token
 * fixed at construction.
 */
package ir.welrenex.code.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

// Adds the user's token to every backend request.
public class AuthInterceptor implements Interceptor {
    private final String token;

    public AuthInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any Authorization value the caller set rather than adding a second one.
        Request request = chain.request().newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();
        return chain.proceed(request);
    }
}
