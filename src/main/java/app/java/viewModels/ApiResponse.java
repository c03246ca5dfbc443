package app.java.viewModels;

/**
 * The outcome of an API call: SUCCESS with the retrofit Response as data (whatever its code), or
 * ERROR with the Throwable that ended the call.
 */
public class ApiResponse {

    public enum Status {
        SUCCESS,
        ERROR
    }

    public final Status status;
    public final Object data;
    public final Throwable error;

    private ApiResponse(Status status, Object data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public static ApiResponse success(Object data) {
        return new ApiResponse(Status.SUCCESS, data, null);
    }

    public static ApiResponse error(Throwable error) {
        return new ApiResponse(Status.ERROR, null, error);
    }
}
