// Stand-in for NetEase's live player (NimPlayerFragment): a renderer that checks the url it is given and
// reports preparing, prepared (with a video size), playing, stopped and errors to its listeners on the
// main looper. Tests can mark a url bad, end its stream or ask whether it plays.
package com.netease.neliveplayer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.netease.neliveplayer.sdk.model.NEAutoRetryConfig;
import com.netease.neliveplayer.sdk.model.NEDataSourceConfig;
import com.netease.neliveplayer.sdk.model.NESDKConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NELivePlayer {
    private static final int INFO_BUFFERING_START = 701;
    private static final int INFO_BUFFERING_END = 702;
    private static final int INFO_VIDEO_RENDERING_START = 3;
    private static final int ERROR_BAD_URL = -10001;
    private static final int ERROR_STREAM = -10002;
    /**
     * Every prepared stream reports this fixed 1280x720 size with a 1:1 aspect ratio, whereas the
     * real player reports the size it decodes from the stream.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    // Time the stream takes to open (main-looper clock).
    private static final long PREPARE_MILLIS = 500;

    private static final Set<String> badUrls = new HashSet<>();
    private static final List<NELivePlayer> playing = new ArrayList<>();

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(NELivePlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(NELivePlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(NELivePlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarNum, int sarDen);
    }

    private enum State { IDLE, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED, ERROR }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.IDLE;
    private String url;
    private boolean playWhenReady;
    private int retries;
    private int bufferStrategy;
    private boolean hardwareDecoder;
    private Surface surface;
    private NEAutoRetryConfig retryConfig;
    private OnPreparedListener onPrepared;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnCompletionListener onCompletion;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnVideoSizeChangedListener onVideoSizeChanged;

    // Nothing to load for the stand-in.
    public static void init(Context context, NESDKConfig config) {
    }

    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    // Test hook: a bad url fails to prepare, and players playing it report an error.
    public static void setUrlBad(String url, boolean bad) {
        if (!bad) {
            badUrls.remove(url);
            return;
        }
        badUrls.add(url);
        for (NELivePlayer p : new ArrayList<>(playing)) {
            if (url.equals(p.url)) {
                p.handler.post(() -> p.fail(ERROR_STREAM));
            }
        }
    }

    // Test hook: players playing this url reach the end of the stream.
    public static void endStream(String url) {
        for (NELivePlayer p : new ArrayList<>(playing)) {
            if (url.equals(p.url)) {
                p.handler.post(() -> {
                    if (p.state != State.PLAYING) return;
                    p.setState(State.COMPLETED);
                    if (p.onCompletion != null) p.onCompletion.onCompletion(p);
                });
            }
        }
    }

    // Test hook: whether a player is playing this url.
    public static boolean isPlaying(String url) {
        for (NELivePlayer p : playing) {
            if (url.equals(p.url)) return true;
        }
        return false;
    }

    /**
     * The strategy is only stored and never read, as is the hardware-decoder flag below, while the
     * real player applies both to its buffering and decoding.
     */
    public void setBufferStrategy(int strategy) {
        bufferStrategy = strategy;
    }

    public void setHardwareDecoder(boolean enabled) {
        hardwareDecoder = enabled;
    }

    /**
     * The surface is kept but no frames are ever drawn on it, unlike the real player, which
     * renders the decoded video there.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setAutoRetryConfig(NEAutoRetryConfig config) {
        retryConfig = config;
    }

    public boolean setDataSource(String url, NEDataSourceConfig config) {
        this.url = url;
        return isValid(url);
    }

    public void setShouldAutoplay(boolean auto) {
        playWhenReady = auto;
    }

    /**
     * Nothing is fetched here: preparing ends after the fixed delay, with only the url's syntax
     * and the bad-url set checked, whereas the real player opens and reads the stream.
     */
    public void prepareAsync() {
        setState(State.PREPARING);
        handler.post(() -> info(INFO_BUFFERING_START));
        handler.postDelayed(this::prepare, PREPARE_MILLIS);
    }

    public void start() {
        playWhenReady = true;
        if (state == State.PREPARED || state == State.PAUSED) {
            setState(State.PLAYING);
            info(INFO_VIDEO_RENDERING_START);
        }
    }

    public void pause() {
        if (state == State.PLAYING) setState(State.PAUSED);
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        setState(State.IDLE);
        url = null;
        playWhenReady = false;
        retries = 0;
    }

    public void release() {
        reset();
        onPrepared = null;
        onBufferingUpdate = null;
        onCompletion = null;
        onInfo = null;
        onError = null;
        onVideoSizeChanged = null;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        onBufferingUpdate = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        onVideoSizeChanged = l;
    }

    private void prepare() {
        if (state != State.PREPARING) return;
        if (!isValid(url)) {
            fail(ERROR_BAD_URL);
            return;
        }
        if (badUrls.contains(url)) {
            fail(ERROR_STREAM);
            return;
        }
        retries = 0;
        if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
        setState(State.PREPARED);
        if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, 100);
        info(INFO_BUFFERING_END);
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (playWhenReady) start();
    }

    // Reports the error, then prepares again after the retry delay while retries remain.
    private void fail(int what) {
        if (state == State.IDLE || state == State.ERROR) return;
        setState(State.ERROR);
        if (onError != null) onError.onError(this, what, 0);
        NEAutoRetryConfig c = retryConfig;
        if (c != null && (c.count < 0 || retries < c.count)) {
            retries++;
            if (c.retryListener != null) c.retryListener.onRetry(what, 0);
            handler.postDelayed(() -> {
                if (state == State.ERROR) prepareAsync();
            }, c.delayDefault);
        }
    }

    private void info(int what) {
        if (onInfo != null) onInfo.onInfo(this, what, 0);
    }

    private void setState(State s) {
        state = s;
        if (s == State.PLAYING) {
            if (!playing.contains(this)) playing.add(this);
        } else {
            playing.remove(this);
        }
    }

    private static boolean isValid(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && (uri.getHost() != null || uri.getPath() != null);
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
