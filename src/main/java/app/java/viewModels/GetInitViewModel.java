package app.java.viewModels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.java.ang.api.repository.AppRepository;
import app.java.model.CommonRequestModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs the init call and hands its outcome on through getResponse(). Retrofit answers on its own
 * threads, so the value is posted to the main thread.
 */
public class GetInitViewModel extends ViewModel {

    private final AppRepository appRepository = new AppRepository();
    private final MutableLiveData<ApiResponse> response = new MutableLiveData<>();

    public LiveData<ApiResponse> getResponse() {
        return response;
    }

    public void getInit(CommonRequestModel commonRequestModel) {
        Call<ResponseBody> call;
        try {
            call = appRepository.getInit(commonRequestModel);
        } catch (IllegalArgumentException e) {
            // A stored base URL that is empty or no URL fails the init like a server that is down.
            response.postValue(ApiResponse.error(e));
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> data) {
                response.postValue(ApiResponse.success(data));
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                response.postValue(ApiResponse.error(t));
            }
        });
    }
}
