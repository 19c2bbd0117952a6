// Stand-in for the NetEase IM SDK (com.netease.nimlib): audio recording formats.
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    /**
     * Only AAC exists in this stub; the SDK's RecordType also has AMR.
     */
    AAC
}
