package ai.pop.talk.apiclient;

import ai.pop.talk.model.InviteTemplateDetails;
import ai.pop.talk.model.ShortUrl;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP calls made through Retrofit. Each one belongs to the Retrofit of RetrofitFactory that has
 * its base URL: getSMSTemplate to getApiRetrofit (the SMS service), createShortUrl to
 * getSecondaryRetrofit (the link shortener), createAmplitudeEvent to getAmplitudeRetrofit.
 */
public interface ApiInterface {

    /**
     * An invite template file, e.g. "group-v7-en-US.json".
     */
    @GET("templates/{fileName}")
    Call<InviteTemplateDetails> getSMSTemplate(@Path("fileName") String fileName);

    /**
     * Creates a short link; the body is {"destination": url, "domain": {"fullName": domain}}.
     */
    @POST("v1/links")
    Call<ShortUrl> createShortUrl(@Body RequestBody body);

    /**
     * Amplitude HTTP API; the body is "event=" followed by the event JSON.
     */
    @POST("httpapi")
    Call<ResponseBody> createAmplitudeEvent(@Query("api_key") String apiKey, @Body RequestBody body);
}
