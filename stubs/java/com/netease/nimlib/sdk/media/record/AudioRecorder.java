// Stand-in for the NetEase IM SDK (com.netease.nimlib): a voice recorder. It records 16 kHz mono
// PCM from the microphone with AudioRecord into a WAV file (for every RecordType), keeping pace
// with the device clock (SystemClock), and stops by itself at the maximum duration.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecorder {
    private static final int RATE = 16000;
    private static final int IDLE = 0, RECORDING = 1, HELD = 2;

    private final Context context;
    private final RecordType recordType;
    private final int maxDurationSec;
    private final IAudioRecordCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = IDLE;
    private volatile boolean recording;
    private volatile long bytes;
    private volatile boolean failed;
    private Thread thread;
    private File file;

    public AudioRecorder(Context context, RecordType recordType, int maxDurationSec, IAudioRecordCallback callback) {
        this.context = context;
        this.recordType = recordType;
        this.maxDurationSec = maxDurationSec;
        this.callback = callback;
    }

    // A recording held at the maximum duration and never ended is dropped.
    public void startRecord() {
        if (state == RECORDING) return;
        if (state == HELD) file.delete();
        callback.onRecordReady();
        File dir = new File(context.getCacheDir(), "nim_audio");
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + ".wav");
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        final AudioRecord source;
        try {
            source = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            source.startRecording();
        } catch (RuntimeException e) {
            callback.onRecordFail();
            return;
        }
        state = RECORDING;
        recording = true;
        bytes = 0;
        failed = false;
        thread = new Thread(() -> record(source), "AudioRecorder");
        thread.start();
        callback.onRecordStart(file, recordType);
    }

    // Ends a running recording: cancel deletes it, otherwise it is handed over if it holds sound.
    public void completeRecord(boolean cancel) {
        if (state != RECORDING) return;
        finish(!cancel);
    }

    // Ends a recording stopped at the maximum duration, after onRecordReachedMaxTime.
    public void handleEndRecord(boolean isSuccess, int duration) {
        if (state != HELD) return;
        finish(isSuccess);
    }

    private void finish(boolean keep) {
        state = IDLE;
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (keep && !failed && bytes > 0) {
            callback.onRecordSuccess(file, bytes * 1000 / (RATE * 2), recordType);
            return;
        }
        file.delete();
        if (keep) {
            callback.onRecordFail();
        } else {
            callback.onRecordCancel();
        }
    }

    private void record(AudioRecord source) {
        byte[] buffer = new byte[3200];
        long start = SystemClock.elapsedRealtime();
        long max = (long) maxDurationSec * RATE * 2;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(new byte[44]);
            while (recording && bytes < max) {
                long ahead = bytes * 1000 / (RATE * 2) - (SystemClock.elapsedRealtime() - start);
                if (ahead > 0) {
                    Thread.sleep(Math.min(ahead, 10));
                    continue;
                }
                int n = source.read(buffer, 0, buffer.length);
                if (n <= 0) break;
                out.write(buffer, 0, n);
                bytes += n;
            }
            out.seek(0);
            out.write(wavHeader(bytes));
        } catch (IOException | InterruptedException e) {
            failed = true;
        } finally {
            source.stop();
            source.release();
        }
        if (bytes >= max) {
            main.post(() -> {
                if (state != RECORDING) return;
                state = HELD;
                recording = false;
                callback.onRecordReachedMaxTime(maxDurationSec);
            });
        }
    }

    private static byte[] wavHeader(long dataSize) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, 36 + dataSize, 4);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, 1, 2);
        le(h, 24, RATE, 4);
        le(h, 28, RATE * 2, 4);
        le(h, 32, 2, 2);
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, dataSize, 4);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < s.length(); i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] h, int at, long v, int n) {
        for (int i = 0; i < n; i++) h[at + i] = (byte) (v >> (8 * i));
    }
}
