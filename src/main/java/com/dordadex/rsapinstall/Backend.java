package com.dordadex.rsapinstall;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.Body;

public class Backend implements IBackendApi {
    private static Backend instance;

    private IBackendApi api;

    private Backend() {
        // Dates go out as local time with no zone or milliseconds, and replies are parsed with the
        // same format.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        api = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(IBackendApi.class);
    }

    /**
     * Built on first call; every later call reuses the same Retrofit client.
     */
    public static Backend getInstance() {
        if (instance == null) {
            instance = new Backend();
        }
        return instance;
    }
    /**
     * The trailing slash matters, since relative endpoint paths resolve under it. The system
     * property rsap.backend.url points the app at another backend.
     */
    private String getBaseUrl() {
        return System.getProperty("rsap.backend.url", "http://api.backend.example/index.php/");
    }
    @Override
    public Call<Boolean> feedback(@Body  FeedbackData feedbackData) {
        return api.feedback(feedbackData);
    }
}
