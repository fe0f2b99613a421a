package com.mivalio.retrofit2;

import android.app.Activity;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;
import com.mivalio.appdata.Codes;
import com.mivalio.appdata.Constants;
import com.mivalio.dialog.AlertDialog;
import com.mivalio.dialog.ProgressDialog;
import com.mivalio.models.BaseModel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit answer into success or failure. A response counts as a success only when the
 * HTTP code is 2xx and the envelope's status is 200; anything else reaches failure with the
 * server's status and message. A request that got no answer reaches failure with status 900 and a
 * description of what went wrong.
 *
 * @param <T> the response body type
 */
public abstract class ResponseResolver<T> implements Callback<T> {
    private final Activity activity;
    private final boolean showError;

    /**
     * @param activity     the screen the request belongs to; it owns the progress and error dialogs
     * @param showProgress shows the progress dialog until the answer arrives
     * @param showError    shows the failure message in an alert before failure() runs
     */
    public ResponseResolver(Activity activity, Boolean showProgress, Boolean showError) {
        this.activity = activity;
        // A null flag counts as false, for both showError and showProgress.
        this.showError = showError != null && showError;
        // The progress dialog opens when the resolver is created, before enqueue, not when the
        // call starts.
        if (activity != null && showProgress != null && showProgress) {
            ProgressDialog.show(activity);
        }
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Dismissed for every answer, before success or failure runs.
        ProgressDialog.dismiss();
        T body = response.body();
        if (response.isSuccessful() && body != null) {
            // A 2xx body that is not a BaseModel has no envelope to check and always counts as
            // success.
            if (body instanceof BaseModel && ((BaseModel) body).getStatus() != Codes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
                BaseModel baseModel = (BaseModel) body;
                resolveFailure(new APIError(baseModel.getStatus(), baseModel.getMessage()));
            } else {
                success(body);
            }
        } else {
            resolveFailure(parseError(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        ProgressDialog.dismiss();
        resolveFailure(new APIError(Codes.StatusCode.NETWORK_ERROR.getStatusCode(),
                getStatusDescription(throwable).getMessage(activity)));
    }

    private void resolveFailure(APIError error) {
        // No alert on a screen that is closing; failure() still runs in every case.
        if (showError && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).message(error.getMessage()).build().show();
        }
        failure(error);
    }

    /**
     * Reads the envelope from an error body; without one, the HTTP code and the generic HTTP error
     * text are reported.
     */
    private APIError parseError(Response<T> response) {
        ResponseBody errorBody = response.errorBody();
        try {
            if (errorBody != null) {
                BaseModel baseModel = RestClient.getGson().fromJson(errorBody.charStream(), BaseModel.class);
                // An envelope without a message falls through to the generic HTTP error text.
                if (baseModel != null && baseModel.getMessage() != null) {
                    // A status of 0 means the envelope had none, so the HTTP code is used; e.g. 0
                    // with HTTP 422 reports 422.
                    int statusCode = baseModel.getStatus() != 0 ? baseModel.getStatus() : response.code();
                    return new APIError(statusCode, baseModel.getMessage());
                }
            }
        } catch (JsonParseException e) {
            // An unparseable error body also falls back to the HTTP code and the generic text.
            e.printStackTrace();
        }
        return new APIError(response.code(), Constants.StatusDescription.HTTP_ERROR.getMessage(activity));
    }

    /**
     * Order matters: ConnectException is a SocketException and JsonParseException is a
     * RuntimeException, so each subtype is tested before its parent.
     */
    private Constants.StatusDescription getStatusDescription(Throwable throwable) {
        if (throwable instanceof SocketTimeoutException) {
            return Constants.StatusDescription.SOCKET_TIMED_OUT;
        } else if (throwable instanceof UnknownHostException) {
            return Constants.StatusDescription.NO_INTERNET;
        } else if (throwable instanceof ConnectException) {
            return Constants.StatusDescription.CONNECTION_REFUSED;
        } else if (throwable instanceof SSLHandshakeException) {
            return Constants.StatusDescription.SSL_HANDSHAKE_FAILED;
        } else if (throwable instanceof JsonParseException || throwable instanceof MalformedJsonException) {
            return Constants.StatusDescription.PARSING_ERROR;
        } else if (throwable instanceof SocketException) {
            return Constants.StatusDescription.CONNECTION_RESET_BY_PEER;
        } else if (throwable instanceof IOException && throwable.getMessage() != null
                && throwable.getMessage().startsWith("unexpected end of stream")) {
            return Constants.StatusDescription.UNEXPECTED_END_OF_STREAM;
        } else if (throwable instanceof RuntimeException) {
            return Constants.StatusDescription.RUNTIME_ERROR;
        }
        // Whatever no test above matched, such as other IOExceptions, ends here.
        return Constants.StatusDescription.NO_HTTP_RESPONSE;
    }
}
