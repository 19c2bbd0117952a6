// Stand-in for the NetEase IM SDK (com.netease.nimlib): a voice player. It plays the PCM of a WAV
// file (as AudioRecorder writes them) through AudioTrack at the clip's pace, reporting to its
// listener on the main thread; stop() reports onInterrupt at once and nothing after it.
package com.netease.nimlib.sdk.media.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioPlayer {
    private final String path;
    private final OnPlayListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean playing;

    public AudioPlayer(Context context, String path, OnPlayListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public void start(final int audioStreamType) {
        if (playing) return;
        playing = true;
        new Thread(() -> play(audioStreamType), "AudioPlayer").start();
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        listener.onInterrupt();
    }

    /**
     * Only RIFF/WAVE files with a 44-byte header are read, and every clip is treated as 16-bit
     * PCM, while the NIM SDK player plays the AAC or AMR clips its recorder writes.
     */
    private void play(int streamType) {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a WAV file: " + path);
            }
            int channels = le(header, 22, 2);
            int rate = le(header, 24, 4);
            int byteRate = rate * channels * 2;
            int config = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int size = Math.max(AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT), 4096);
            AudioTrack track = new AudioTrack(streamType, rate, config, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            post(listener::onPrepared);
            track.play();
            byte[] buffer = new byte[byteRate / 10];
            long written = 0;
            long start = System.nanoTime();
            int n;
            while (playing && (n = in.read(buffer)) > 0) {
                track.write(buffer, 0, n);
                written += n;
                final long position = written * 1000 / byteRate;
                post(() -> listener.onPlaying(position));
                long ahead = position - (System.nanoTime() - start) / 1000000;
                if (ahead > 0) Thread.sleep(ahead);
            }
            track.stop();
            track.release();
            post(() -> {
                playing = false;
                listener.onCompletion();
            });
        } catch (IOException | RuntimeException | InterruptedException e) {
            post(() -> {
                playing = false;
                listener.onError(e.toString());
            });
        }
    }

    // Runs on the main thread unless stop() came first.
    private void post(Runnable r) {
        main.post(() -> {
            if (playing) r.run();
        });
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }
}
