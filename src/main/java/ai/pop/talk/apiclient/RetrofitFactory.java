package ai.pop.talk.apiclient;

import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.json.JsonUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit instances for the HTTP services outside the API Gateway client. Base URLs come from
 * ServerEnv (through MediaUrls; Amplitude's HTTP API under the API endpoint).
 */
public class RetrofitFactory {
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private RetrofitFactory() {
    }

    /**
     * The SMS service (invite templates).
     */
    public static Retrofit getApiRetrofit() {
        return build(MediaUrls.getSmsEndpoint());
    }

    /**
     * The link shortener.
     */
    public static Retrofit getSecondaryRetrofit() {
        return build(MediaUrls.getUrlShortenerEndpoint());
    }

    public static Retrofit getAmplitudeRetrofit() {
        return build(ai.pop.talk.app2.AppGlobals.serverEnv.getApiEndpoint() + "/amplitude/");
    }

    /**
     * Built on each call, so a changed server setting is picked up. Retrofit needs a base URL that
     * ends with "/".
     */
    private static Retrofit build(String baseUrl) {
        String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson()))
                .build();
    }
}
