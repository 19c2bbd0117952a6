// Stand-in for the NERTC call kit's token service, implemented by the app (ConfigIM.configG2).
package com.netease.yunxin.nertc.nertcvideocall.model;

import com.netease.nimlib.sdk.RequestCallback;

public interface TokenService {
    void getToken(long uid, RequestCallback<String> callback);
}
