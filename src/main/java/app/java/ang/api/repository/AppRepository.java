package app.java.ang.api.repository;

import app.java.Application;
import app.java.model.CommonRequestModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Calls the app's API at the stored base URL.
 */
public class AppRepository {

    interface Api {
        @POST(".")
        Call<ResponseBody> post(@Body CommonRequestModel body);
    }

    /** The init call: the request posted as JSON to the base URL, the answer kept raw. */
    public Call<ResponseBody> getInit(CommonRequestModel commonRequestModel) {
        return new Retrofit.Builder()
                .baseUrl(Application.getInstance().defaults.getBase_url())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class)
                .post(commonRequestModel);
    }
}
