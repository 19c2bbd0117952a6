package com.lib.base.http.callback;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;
import com.lib.base.http.result.HttpFailure;
import com.lib.base.http.result.HttpStatus;
import com.lib.base.util.ToastUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A 2xx answer with a body goes to onHttpSuccess; HTTP errors, empty bodies, network and parse
 * errors go to onHttpFailure. A cancelled call reports nothing.
 */
public abstract class BaseCallback<T> implements Callback<T> {

    public abstract void onHttpSuccess(T result);

    /**
     * By default the failure's message is shown as a toast.
     */
    public void onHttpFailure(HttpFailure failure) {
        ToastUtil.show(failure.getMessage());
    }

    /**
     * Receives every 2xx body; subclasses may look inside it before calling onHttpSuccess.
     */
    protected void onBody(T body) {
        onHttpSuccess(body);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        T body = response.body();
        if (response.isSuccessful() && body != null) {
            onBody(body);
        } else if (response.isSuccessful()) {
            // A 2xx with no body, e.g. a 204, counts as a parse failure.
            onHttpFailure(new HttpFailure(HttpStatus.ERROR_PARSE, "数据解析失败"));
        } else {
            // Example: a 500 gives "服务器异常(500)".
            onHttpFailure(new HttpFailure(HttpStatus.ERROR_HTTP, "服务器异常(" + response.code() + ")"));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Cancelling also reports a failure, which is swallowed here.
        if (call.isCanceled()) {
            return;
        }
        // MalformedJsonException is an IOException, so it must be tested first. Any non-IO
        // throwable, such as a converter's runtime exception, counts as a parse failure.
        if (t instanceof MalformedJsonException || t instanceof JsonParseException || !(t instanceof IOException)) {
            onHttpFailure(new HttpFailure(HttpStatus.ERROR_PARSE, "数据解析失败"));
        } else {
            onHttpFailure(new HttpFailure(HttpStatus.ERROR_NET, "网络连接失败，请检查网络"));
        }
    }
}
