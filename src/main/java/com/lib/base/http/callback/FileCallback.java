package com.lib.base.http.callback;

import okhttp3.ResponseBody;

/**
 * A file download: the streamed body, left open for the receiver to save, e.g. with
 * HttpUtil.saveFile.
 */
public abstract class FileCallback extends BaseCallback<ResponseBody> {
}
