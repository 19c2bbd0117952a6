/*
 * Holds two loading flags, one for the page and one for data, as LiveData, plus two counting
 * HttpLoading objects that set them. http passes a Retrofit call, an optional loading object and a
 * callback to Http.call and returns its HttpCancel. Each counter keeps its flag true while more
 * requests are open than closed. onCleared sets both flags to false.
 */
package com.lib.base.app;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lib.base.http.Http;
import com.lib.base.http.callback.BaseCallback;
import com.lib.base.http.core.HttpCancel;
import com.lib.base.http.core.HttpLoading;

import retrofit2.Call;

/**
 * ViewModel 基类
 */
public abstract class BaseViewModel extends ViewModel {

    public MutableLiveData<Boolean> getPageLoading() {
        return pageLoadingLiveData;
    }

    public MutableLiveData<Boolean> getDataLoading() {
        return dataLoadingLiveData;
    }

    private final MutableLiveData<Boolean> pageLoadingLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> dataLoadingLiveData = new MutableLiveData<>();

    /**
     * Pass one of these to http to have a request drive the matching flag; each keeps its own
     * count.
     */
    public final HttpLoading PAGE_LOADING = new PageLoading();
    public final HttpLoading DATA_LOADING = new DataLoading();

    public <T> HttpCancel http(Call<T> request, BaseCallback<T> callback) {
        // This overload passes no loading object, so the request changes neither flag.
        return http(request, null, callback);
    }

    public <T> HttpCancel http(Call<T> request, HttpLoading loading, BaseCallback<T> callback) {
        return Http.call(request)
                .loading(loading)
                .enqueue(callback);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Both flags are reset so any observer still attached sees loading end.
        pageLoadingLiveData.setValue(false);
        dataLoadingLiveData.setValue(false);
    }

    private class PageLoading implements HttpLoading {

        private int pageLoadingCount = 0;

        @Override
        public void show() {
            // The count restarts at 1 if extra dismisses pushed it below zero. For example, show,
            // show then dismiss gives 2 then 1, and the flag stays true; a second dismiss gives 0
            // and sets it false. A third dismiss gives -1, and the next show sets the count to 1,
            // not 0.
            if (pageLoadingCount <= 0) {
                pageLoadingCount = 1;
            } else {
                pageLoadingCount++;
            }
            // setValue must be called on the main thread, so show and dismiss must run there.
            pageLoadingLiveData.setValue(true);
        }

        @Override
        public void dismiss() {
            if (--pageLoadingCount <= 0) {
                pageLoadingLiveData.setValue(false);
            }
        }
    }

    private class DataLoading implements HttpLoading {

        private int dataLoadingCount = 0;

        @Override
        public void show() {
            // Same counting as PageLoading: negative counts restart at 1, and each show sets the
            // flag true.
            if (dataLoadingCount <= 0) {
                dataLoadingCount = 1;
            } else {
                dataLoadingCount++;
            }
            dataLoadingLiveData.setValue(true);
        }

        @Override
        public void dismiss() {
            // The flag only turns false when the last open show has been dismissed.
            if (--dataLoadingCount <= 0) {
                dataLoadingLiveData.setValue(false);
            }
        }
    }
}
