/*
 * Builds an Apollo GraphQL client for one server URL. Its OkHttp stack has 5-second connect, read
 * and write timeouts and attaches a bearer token to every request through an interceptor.
 */
package app.graphql;

import com.apollographql.apollo.ApolloClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class GraphqlClient {

    public final ApolloClient apolloClient;

    public GraphqlClient(String backendUrl, String authToken) {
        this.apolloClient = ApolloClient.builder()
                .serverUrl(backendUrl)
                .okHttpClient(new OkHttpClient.Builder()
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .writeTimeout(5000, TimeUnit.MILLISECONDS)
                        .addInterceptor(new HttpLoggingInterceptor())
                        .addInterceptor(new AuthHeaderInterceptor(authToken))
                        .build())
                .build();
    }

    // Adds a bearer token to every outgoing request.
    public class AuthHeaderInterceptor implements Interceptor {

        public final String token;

        public AuthHeaderInterceptor(String tokenText) {
            this.token = tokenText;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request originalRequest = chain.request();

            Request authRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", "Bearer " + this.token)
                    .build();

            return chain.proceed(authRequest);
        }

    }

}
