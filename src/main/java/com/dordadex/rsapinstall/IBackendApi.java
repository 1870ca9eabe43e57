package com.dordadex.rsapinstall;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.POST;

public interface IBackendApi {
    /**
     * Posted relative to Backend's base URL; the reply body is read as a boolean.
     */
    @POST("feedback")
    Call<Boolean> feedback(@Body FeedbackData message);
}
