// Stand-in for the NetEase IM SDK (com.netease.nimlib): a call record: channel type, end status (1
// done, 2 cancelled, 3 rejected, 4 no answer, 5 busy) and each party's talk time.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;
import java.util.List;

public class NetCallAttachment implements MsgAttachment {
    private final int type;
    private final int status;
    private final List<Duration> durations;

    public NetCallAttachment(int type, int status, List<Duration> durations) {
        this.type = type;
        this.status = status;
        this.durations = durations;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public List<Duration> getDurations() {
        return durations;
    }

    public static class Duration implements Serializable {
        private final String accid;
        private final int duration;

        public Duration(String accid, int duration) {
            this.accid = accid;
            this.duration = duration;
        }

        public String getAccid() {
            return accid;
        }

        // In seconds.
        public int getDuration() {
            return duration;
        }
    }
}
