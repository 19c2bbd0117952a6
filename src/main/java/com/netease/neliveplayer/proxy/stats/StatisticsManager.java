/*
 * Collects playback measurements for one player instance and reports them as JSON to a configured
 * upload address. setPlayInfo sends a connection-status report at once. recordStatistics adds
 * periodic samples to a fixed-size buffer, which is sent as one batch whenever it fills and again,
 * with a finish reason, by finishSession. Reports are built on the calling thread under the
 * instance lock, then handed to a background executor that either passes them to a registered
 * listener or posts them over HTTP. A static configuration shared by all instances supplies the
 * buffer size, upload address, user id and a global off switch.
 */
package com.netease.neliveplayer.proxy.stats;

import android.location.Location;
import android.os.Build;

import com.netease.neliveplayer.PlayerInfo;
import com.netease.neliveplayer.core.NEStatisticsInfo;
import com.netease.neliveplayer.proxy.device.DeviceInfo;
import com.netease.neliveplayer.proxy.log.NELog;
import com.netease.neliveplayer.proxy.gslb.GslbDetail;
import com.netease.neliveplayer.proxy.gslb.GslbResult;
import com.netease.neliveplayer.proxy.gslb.NEGslbServerModel;
import com.netease.neliveplayer.util.thread.TaskScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采集播放过程中的播放参数并上报服务器
 */
public class StatisticsManager {
    /**
     * Every report needs this; while it is null nothing is built or sent, though samples are still
     * buffered and then dropped when the buffer resets.
     */
    private PlayerInfo playInfo;
    /**
     * Fetched from the device on the first connection report and reused after that; the lookup
     * repeats only while it keeps returning null.
     */
    private Location location;
    private String userAddress;
    /**
     * May stay null, in which case the request id falls back to "unknown" and the connection
     * report carries gslb error code 1.
     */
    private GslbResult gslbResult;
    /**
     * Added only to connection reports, and only when it has been set.
     */
    private JSONObject hwdecInfo;
    /**
     * Written by finishSession just before the final batch is built, and read only while building
     * that batch.
     */
    private int finishReason;
    private boolean disabled;

    //性能统计数据缓冲区
    private StatBuffer statBuffer;

    /**
     * Static, so one configuration serves every instance; replacing it later changes the upload
     * target and off switch of existing instances but not their buffer size, which is fixed when
     * each is constructed.
     */
    private static SharedConfig sharedConfig;
    public static void setSharedConfig(SharedConfig config) {
        sharedConfig = config;
    }

    public StatisticsManager() {
        // A default is created only when none was supplied, and it then becomes the shared
        // configuration for later instances as well.
        if (sharedConfig == null)
            sharedConfig = new SharedConfig();
        statBuffer = new StatBuffer(sharedConfig.bufferSize);
    }

    /**
     * The connection report is not resent when this changes, so this must be set before
     * setPlayInfo to appear in it.
     */
    public synchronized void setHwdecInfo(JSONObject hwdecInfo) {
        if (isDisabled())
            return;

        this.hwdecInfo = hwdecInfo;
    }

    /**
     * Must be set before setPlayInfo for its lookup details to reach the connection report, which
     * is built at once; later batch reports still pick up its request id.
     */
    public synchronized void setGslbResult(GslbResult result) {
        if (isDisabled())
            return;

        this.gslbResult = result;
    }

    /**
     * Each call replaces the session info and queues a fresh connection-status report, so calling
     * it twice sends two reports.
     */
    public synchronized void setPlayInfo(PlayerInfo info) {
        if (isDisabled())
            return;

        this.playInfo = info;
        uploadConnStatus();
    }

    /**
     * With a capacity of 4, calls one to three only fill slots; the fourth brings count to 4,
     * sends a non-final batch of four and resets, so the next call writes slot 0 again. Because of
     * this reset, count is always below capacity when fillBuffer runs, which keeps its index in
     * range.
     */
    public synchronized void recordStatistics(NEStatisticsInfo statisticsInfo) {
        if (isDisabled())
            return;

        if (statisticsInfo == null)
            return;

        fillBuffer(statisticsInfo);
        if (statBuffer.count == statBuffer.capacity) {
            sendBuffer(false);
            resetBuffer();
        }
    }

    /**
     * Either the shared global switch or the per-instance flag turns every public entry point into
     * a no-op.
     */
    private boolean isDisabled() {
        return sharedConfig.globalDisabled || disabled;
    }

    /**
     * An empty buffer sends nothing and does not even record the reason, so a session ending right
     * after a full-buffer flush produces no final batch.
     */
    public synchronized void finishSession(int finishReason) {
        if (isDisabled())
            return;

        if (statBuffer.count == 0)
            return;

        this.finishReason = finishReason;
        sendBuffer(true);
        resetBuffer();
    }

    /**
     * Only count and the block list are cleared; old values in the sample arrays are simply
     * overwritten, since readers look only at the first count entries.
     */
    private void resetBuffer() {
        statBuffer.count = 0;
        statBuffer.blockDurations.clear();
    }

    /**
     * Without session info this returns silently, but both callers reset the buffer anyway, so
     * those samples are discarded.
     */
    private void sendBuffer(boolean isFinishSession) {
        if (playInfo == null) return;
        String data = buildStatisticsInfo(statBuffer, isFinishSession);
        uploadData(data);
    }

    /**
     * Writes one sample at index count and then advances it. The timestamp is taken here, when the
     * sample is recorded, not by the player.
     */
    private void fillBuffer(NEStatisticsInfo statisticsInfo) {
        int count = statBuffer.count;
        statBuffer.times[count] = System.currentTimeMillis();
        statBuffer.recvKbps[count] = statisticsInfo.videoReceiveBitRate;
        statBuffer.recvFps[count] = statisticsInfo.videoReceiveFrameRate;
        statBuffer.decodeFps[count] = statisticsInfo.videoDecodeFrameRate;
        statBuffer.playFps[count] = statisticsInfo.videoPlayFrameRate;
        statBuffer.audioKbps[count] = statisticsInfo.audioReceiveBitrate;
        statBuffer.blockCount[count] = statisticsInfo.blockCount;
        statBuffer.flushBuffer[count] = statisticsInfo.flushBuffer;
        statBuffer.bsContent[count] = statisticsInfo.bsContent;
        statBuffer.decodeTime[count] = statisticsInfo.decodeTime;
        statBuffer.ptsDiff[count] = statisticsInfo.ptsDiff;
        statBuffer.displayTimeDiff[count] = statisticsInfo.displayTimeDiff;
        statBuffer.timeDelay[count] = statisticsInfo.timeDelay;
        statBuffer.videoCacheDuration[count] = statisticsInfo.videoCacheDuration;
        statBuffer.videoCacheBytes[count] = statisticsInfo.videoCacheBytes;
        statBuffer.videoCachePackets[count] = statisticsInfo.videoCachePackets;
        statBuffer.audioCacheDuration[count] = statisticsInfo.audioCacheDuration;
        statBuffer.audioCacheBytes[count] = statisticsInfo.audioCacheBytes;
        statBuffer.audioCachePackets[count] = statisticsInfo.audioCachePackets;
        statBuffer.avPtsDiff[count] = statisticsInfo.avPtsDiff;
        statBuffer.resolutions[count] = statisticsInfo.videoWidth + "x" + statisticsInfo.videoHeight;
        // Block durations go into one list shared by the whole batch, so a single sample can add
        // none or several entries and the list length need not match count.
        ArrayList<Long> blockDurations = statisticsInfo.getBlockDuration();
        if (blockDurations != null && !blockDurations.isEmpty()) {
            for (long duration : blockDurations) {
                statBuffer.blockDurations.add(Long.toString(duration));
            }
        }
        count++;
        statBuffer.count = count;
    }

    private void uploadConnStatus() {
        if (playInfo == null) return;
        String data = buildConnStatusInfo();
        uploadData(data);
    }

    /**
     * The report string is built before posting, so the background task never reads the buffer or
     * fields that later calls change.
     */
    private void uploadData(final String data) {
        TaskScheduler.getInstance().getExecutor("player_stat").post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the task runs, not when it is queued; when one is
                // set it replaces the HTTP post entirely.
                if (sharedConfig.uploadListener != null) {
                    sharedConfig.uploadListener.onDataUpload(sharedConfig.uploadUrl, data);
                } else {
                    postData(data);
                }
            }
        });
    }

    /**
     * The outcome is only logged: a failed upload is neither retried nor reported to the caller,
     * and the data is dropped.
     */
    private void postData(String data) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sharedConfig.uploadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes());
            out.flush();
            out.close();

            int recvCode = -1;
            int statusCode = connection.getResponseCode();
            // Only an HTTP 200 leads to reading the body, whose own "code" field is then compared
            // with 200; both checks affect logging only.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token; an empty body gives "", which the JSON parser rejects
                // and the general catch logs.
                Scanner s = new Scanner(inputStream).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";
                NELog.debug("NEStatisticsManager", "response string: " + response);
                JSONObject responseJSON = new JSONObject(response);
                recvCode = responseJSON.optInt("code");
                if (200 == recvCode) {
                    NELog.info("NEStatisticsManager", "send statistics log finished, data:" + data);
                }
            }
            NELog.debug("NEStatisticsManager", "sendData, response: " + statusCode + " code: " + recvCode);
        } catch (IOException e) {
            NELog.debug("NEStatisticsManager", "sendData, recv code is error: " + e.getMessage());
        } catch (Exception e){
            NELog.debug("NEStatisticsManager", "sendData, recv code is error2: " + e.getMessage());
        } finally {
            // For non-200 statuses getInputStream throws; that is caught and printed so disconnect
            // still runs and the connection is released.
            if (connection != null) {
                try{
                    connection.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connection.disconnect();
            }
        }
    }

    /**
     * Needs playInfo non-null, which both report builders get because their callers check it
     * first. Width 1280 and height 720 give "1280x720", and hardware is written as the string
     * "true" or "false".
     */
    private void putBaseInfo(JSONObject json) throws JSONException {
        String requestId = "unknown";
        if (gslbResult != null && gslbResult.detail != null && gslbResult.detail.requestId != null) {
            requestId = gslbResult.detail.requestId;
        }
        String resolution = playInfo.width + "x" + playInfo.height;
        json.put("device_id", DeviceInfo.getInstance().getDeviceId());
        json.put("third_user_id", sharedConfig.thirdUserId);
        json.put("session_id", playInfo.sessionId);
        json.put("platform", "Android-" + Build.VERSION.RELEASE);
        json.put("manufacturer", Build.MODEL);
        json.put("network", DeviceInfo.getInstance().getNetwork());
        json.put("isp", DeviceInfo.getInstance().getIsp());
        json.put("sdk_version", playInfo.sdkVersion);
        json.put("orig_pull_url", playInfo.origPullUrl);
        json.put("pull_url", playInfo.pullUrl);
        json.put("cdn_type", playInfo.cdnType);
        json.put("request_id", requestId);
        json.put("create_time", playInfo.createTime);
        json.put("real_v_res", resolution);
        json.put("hardware", Boolean.toString(playInfo.hardware));
    }

    /**
     * Returns null unless a server list exists, is enabled and has at least one server; a JSON
     * error also yields null.
     */
    private JSONArray buildGslbUrls() {
        if ((gslbResult != null) && (gslbResult.serverList != null) && gslbResult.serverList.enabled) {
            try {
                JSONArray array = new JSONArray();
                for (NEGslbServerModel server : gslbResult.serverList.servers) {
                    JSONObject object = new JSONObject();
                    object.put("priority", server.priority);
                    object.put("time", server.useTime);
                    object.put("url", server.url);
                    object.put("cdn_type", server.cdnType);
                    array.put(object);
                }
                if (array.length() > 0)
                    return array;
            } catch (JSONException e) {
                NELog.debug("NEStatisticsManager", "build Gslb Url info json object exception, e=" + e.getMessage());
            }
        }
        return null;
    }

    private void putGslbStats(JSONObject json) {
        try {
            // With Android's org.json, putting a null value removes the key, so without a usable
            // server list the report simply has no gslb_info field.
            json.put("gslb_info", buildGslbUrls());
            if (gslbResult != null && gslbResult.detail != null) {
                GslbDetail detail = gslbResult.detail;
                json.put("gslb_user_request", detail.userRequest);
                json.put("gslb_http_start", detail.httpStart);
                json.put("gslb_http_end", detail.httpEnd);
                json.put("gslb_local_sort_enable", detail.localSortEnable);
                json.put("gslb_local_sort_end", detail.localSortEnd);
                json.put("gslb_http_status_code", detail.httpStatusCode);
                json.put("gslb_error_code", detail.errorCode);
                json.put("gslb_result_diff_from_server", detail.resultDiffFromServer);
            } else {
                // Without lookup details only this error code is written, and none of the timing
                // fields above.
                json.put("gslb_error_code", 1);
            }
        } catch (JSONException e) {
            NELog.debug("NEStatisticsManager", "build Gslb Statistics info json object exception, e=" + e.getMessage());
        }
    }

    /**
     * Builds the one-off connection report: base fields, startup timings as decimal strings,
     * optional location, address and hardware-decoder info, zero placeholders for the live
     * metrics, then the load-balancing details.
     */
    private String buildConnStatusInfo() {
        long print_time = System.currentTimeMillis();
        double userLatitude = 0;
        double userLongitude = 0;
        boolean validLocation = false;
        if (location == null)
            location = DeviceInfo.getInstance().getLocation();
        if (userAddress == null) {
            userAddress = DeviceInfo.getInstance().getAddress();
        }
        if (location != null) {
            userLatitude = location.getLatitude();
            userLongitude = location.getLongitude();
            validLocation = true;
        }

        JSONObject json = new JSONObject();
        try {
            putBaseInfo(json);

            // Here print_time is a single timestamp, whereas batch reports put a comma-separated
            // list under the same key.
            json.put("print_time", Long.toString(print_time));
            json.put("first_screen_time", Long.toString(playInfo.firstScreenTime));
            json.put("gslb_duration", Long.toString(playInfo.gslbDuration));
            json.put("net_connect_duration", Long.toString(playInfo.netConnectDuration));
            json.put("parse_stream_duration", Long.toString(playInfo.parseStreamDuration));
            json.put("receive_first_pkt_duration", Long.toString(playInfo.receiveFirstPktDuration));
            json.put("first_pic_render_duration", Long.toString(playInfo.firstPicRenderDuration));
            json.put("connectStats", Integer.toString(playInfo.connectStats));

            // The finish reason is added only when connectStats is exactly 2.
            if (playInfo.connectStats == 2) {
                json.put("play_finish_reason", Integer.toString(playInfo.playFinishReason));
            }

            // Coordinates are added only when a location was found, so the 0/0 defaults are never
            // sent.
            if (validLocation) {
                json.put("userLatitude", userLatitude);
                json.put("userLongitude", userLongitude);
            }

            if (userAddress != null) {
                json.put("userAddress", userAddress);
            }

            if (hwdecInfo != null) {
                json.put("hwdec_info", hwdecInfo);
            }

            // Every key in this group also appears in batch reports, where it holds a list; the
            // connection report fills each with the string "0".
            json.put("real_v_fps", Long.toString(0));
            json.put("real_p_v_fps", Integer.toString(0));
            json.put("real_v_kbps", Integer.toString(0));
            json.put("real_a_kbps", Integer.toString(0));
            json.put("real_block_num", Integer.toString(0));
            json.put("real_flush_buf_num", Integer.toString(0));

            json.put("block_times", Integer.toString(0));
            json.put("bs_content", Integer.toString(0));
            json.put("decode_time", Long.toString(0));
            json.put("pts_diff", Long.toString(0));
            json.put("display_time_diff", Long.toString(0));
            json.put("time_delay", Long.toString(0));

            putGslbStats(json);

        } catch (Exception e) {
            // A failure here keeps whatever fields were already added, and that partial object is
            // still returned and uploaded.
            NELog.error("NEStatisticsManager", "buildConnStatusInfo error: " + e.toString());
        }

        NELog.debug("NEStatisticsManager", "buildConnStatusInfo: " + json);
        String ret = json.toString();

        // 去掉 JSON 中 '/' 的转义
        return ret.replace("\\/", "/");
    }

    private String formatFloat(float val) {
        // A fixed locale keeps the decimal point, so 1.5 comes out as "1.50" and never "1,50",
        // which would mix with the ", " separators in av_pts_diff.
        return String.format(Locale.US, "%.02f", val);
    }

    /**
     * Builds one batch report with the base fields and, for each metric, the buffered values
     * joined into a single string in recording order.
     */
    private String buildStatisticsInfo(StatBuffer buffer, boolean isFinishSession) {
        JSONObject json = new JSONObject();
        try {

            putBaseInfo(json);
            // Only the final batch of a session carries a finish reason; batches sent because the
            // buffer filled do not.
            if (isFinishSession)
                json.put("play_finish_reason", Integer.toString(finishReason));

            // count is at least 1 here, because both callers send only a non-empty buffer. Each
            // block below joins the first count entries with ", ". For example, count 3 with times
            // 100, 200, 300 gives "100, 200, 300", and count 1 gives "100".
            int count = buffer.count;

            {
                long[] data = buffer.times;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += Long.toString(data[count - 1]);
                json.put("print_time", result);
            }

            {
                int[] data = buffer.recvFps;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_v_fps", result);
            }

            {
                int[] data = buffer.playFps;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_p_v_fps", result);
            }

            {
                int[] data = buffer.recvKbps;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_v_kbps", result);
            }

            {
                int[] data = buffer.audioKbps;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_a_kbps", result);
            }

            {
                int[] data = buffer.blockCount;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_block_num", result);
            }

            {
                int[] data = buffer.flushBuffer;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("real_flush_buf_num", result);
            }

            {
                String[] data = buffer.resolutions;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("resolution", result);
            }

            {
                int[] data = buffer.bsContent;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("bs_content", result);
            }

            {
                long[] data = buffer.decodeTime;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("decode_time", result);
            }

            {
                long[] data = buffer.ptsDiff;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("pts_diff", result);
            }

            {
                long[] data = buffer.displayTimeDiff;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("display_time_diff", result);
            }

            {
                long[] data = buffer.timeDelay;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("time_delay", result);
            }

            {
                long[] data = buffer.videoCacheDuration;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("v_cache_duration", result);
            }

            {
                long[] data = buffer.videoCacheBytes;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("v_cache_bytes", result);
            }

            {
                long[] data = buffer.videoCachePackets;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("v_cache_packets", result);
            }

            {
                long[] data = buffer.audioCacheDuration;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("a_cache_duration", result);
            }

            {
                long[] data = buffer.audioCacheBytes;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("a_cache_bytes", result);
            }

            {
                long[] data = buffer.audioCachePackets;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + data[i] + ", ";
                result += data[count - 1];
                json.put("a_cache_packets", result);
            }

            {
                // Each value is written with two decimals, so -0.3 becomes "-0.30" in the joined
                // list.
                float []  data = buffer.avPtsDiff;
                String result = "";
                for (int i = 0; i < count - 1; ++i)
                    result = result + formatFloat(data[i]) + ", ";
                result += formatFloat(data[count - 1]);
                json.put("av_pts_diff", result);
            }

            // The joined block durations come from the shared list rather than the per-sample
            // arrays. For ["30", "45", "60"]: the first entry gives "30", length 3 adds ", ", the
            // loop adds "45, " for i = 1, and the last adds "60", giving "30, 45, 60"; one entry
            // gives "30" and none gives "".
            ArrayList<String> blocks = buffer.blockDurations;
            {
                String result = "";
                if(blocks.size() > 0) {
                    String[] strings = blocks.toArray(new String[0]);
                    result = strings[0];
                    int len = strings.length;
                    if(len >= 2) {
                        result += ", ";
                        for (int i = 1; i <= len - 2; ++i)
                            result += strings[i] + ", ";
                        result += strings[len - 1];
                    }
                }
                json.put("block_times", result);
            }

        } catch (Exception e) {
            // As in the connection report, a failure keeps the fields added before it and the
            // partial object is still sent.
            NELog.error("NEStatisticsManager", "buildStatisticsData = " + e.toString());
        }

        NELog.debug("NEStatisticsManager", "buildStatisticsInfo: " + json);
        String ret = json.toString();

        // 去掉 JSON 中 '/' 的转义
        return ret.replace("\\/", "/");
    }
}
