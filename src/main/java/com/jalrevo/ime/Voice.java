package com.jalrevo.ime;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Walkie-talkie voice input.
 *
 * <p>One continuous microphone session; speech segmented locally by an energy
 * VAD (with pre-roll so the first word survives); each finished segment is
 * wrapped into WAV on-device and sent to the server's "asr" call while
 * the next sentence is already being recorded. Results are handed to the
 * {@link Host} strictly in speaking order.
 */
final class Voice {

    /** What the IME view implements — UI feedback + committing text. */
    interface Host {
        /** Final text for one heard sentence, in order — caller commits it. */
        void vText(String text);
        /** strip: "recording/thinking..." + mic level 0..1 + busy-dot. */
        void vState(String hint, float level, boolean busy);
        /** errType 1 = not logged in, 2 = free minutes used up, 3 = network, 4 = microphone silent. */
        void vErr(int errType, String msg);
        /** Session fully ended AND all pending segments transcribed. */
        void vEnd();
        Context ctx();
    }

    static final int SR = 16000;
    /**
     * One frame is 480 samples at 16 kHz, i.e. 30 ms; every frame count below (idle, cut and
     * session limits) assumes this size.
     */
    static final int FRAME = 480;

    final Handler h = new Handler(Looper.getMainLooper());
    final Host host;

    volatile boolean on = false;     // recording loop alive
    volatile boolean stopping = false;
    String lang = "zh";

    private AudioRecord rec;
    private Thread th;
    private int seqNext = 0, seqDone = 0, pending = 0;
    private final HashMap<Integer, String> ready = new HashMap<>();
    private boolean ended = false;
    volatile int err = 0;
    long secs10 = 0;                 // ~0.1s units recorded

    /** Fixed-size small pool: at most 3 ASR requests in flight. */
    static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    // ──- fake microphone fed from voice_test.wav -----
    private byte[] testPcm;   // 16 kHz 16-bit LE mono; null = off
    private int testPos;

    Voice(Host host) { this.host = host; }

    /** Reads one frame from the microphone, or from the test PCM when
     *  voice_test.wav was loaded (paced at ~30 ms per frame, silence once
     *  the file is exhausted). */
    private int read(short[] buf) {
        if (testPcm == null) return rec.read(buf, 0, buf.length);
        try { Thread.sleep(30); } catch (InterruptedException e) { return -1; }  // ~real time
        // Halving drops a trailing odd byte. n is 0 once the data is used up.
        int n = Math.min(buf.length, (testPcm.length - testPos) / 2);
        if (n <= 0) { Arrays.fill(buf, (short) 0); return buf.length; } // idle → silence
        for (int i = 0; i < n; i++, testPos += 2)
            buf[i] = (short) ((testPcm[testPos] & 0xff) | (testPcm[testPos + 1] << 8));
        return n;
    }

    /**
     * Stays true after stop until every sent segment has returned.
     */
    boolean running() { return on || pending > 0; }

    boolean start(String lang) {
        // Calling start while recording, or while a stopped session is still ending or awaiting
        // replies, keeps that session and its language until it has ended.
        if (on || th != null && !ended) return true;
        this.lang = lang;
        // All bookkeeping is reset so seq numbering for the new session starts at 0.
        err = 0; ended = false; stopping = false; pending = 0; seqDone = 0; seqNext = 0; th = null;
        ready.clear(); secs10 = 0;
        // ── voice_test.wav in the files dir → fake microphone (44-byte header skipped) ──
        File tw = new File(host.ctx().getFilesDir(), "voice_test.wav");
        testPcm = null;
        if (tw.exists()) {
            try {
                byte[] all = new byte[(int) tw.length()];
                try (DataInputStream f = new DataInputStream(new FileInputStream(tw))) {
                    f.readFully(all);
                }
                // A file shorter than 44 bytes throws here, which is caught and falls back to the
                // real microphone.
                testPcm = Arrays.copyOfRange(all, 44, all.length);
                testPos = 0;
                on = true;
                th = new Thread(this::loop, "mile-voice");
                th.start();
                host.vState("🎤 请说话…", 0f, false);
                return true;
            } catch (Throwable ignored) { testPcm = null; }
        }
        try {
            // VOICE_RECOGNITION source; the 1 s buffer is only slack, we
            // read in small frames.
            int min = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, SR * 2));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release(); rec = null;
                return false;                       // in-process mic unavailable
            }
            rec.startRecording();
        } catch (Throwable e) {
            if (rec != null) { try { rec.release(); } catch (Throwable ignored) {} rec = null; }
            return false;
        }
        on = true;
        th = new Thread(this::loop, "mile-voice");
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
        host.vState("🎤 请说话…", 0f, false);
        return true;
    }

    /**
     * The loop sees this flag, sends the final segment, releases the mic and posts the end check.
     */
    void stop() { on = false; }                      // loop flushes the tail and exits

    private void loop() {
        short[] buf = new short[FRAME];
        Vad vad = new Vad();
        byte[] s;
        Log.i("MileVoice", "start lang=" + lang);
        long tick = 0; int frames = 0;
        try {
            while (on) {
                int n = read(buf);
                if (n <= 0) { if (n < 0) break; continue; }
                frames++;
                s = vad.feed(buf, n);
                if (s != null) flush(s, vad.lastFrames);
                // auto finish once the VAD has been idle outside speech
                if (!vad.inSpeech && vad.idle > 266) { on = false; break; }   // ~8 s unspoken
                // UI ping at most ~8/s
                long now = System.currentTimeMillis();
                // safety cap for the session (~5 min)
                if (frames > 10000) { on = false; break; }
                if (now - tick > 120) {
                    tick = now;
                    float lvl = vad.level(); boolean speaking = vad.inSpeech; int pn = pending;
                    // The on check drops strip updates that arrive after the session has stopped.
                    h.post(() -> { if (on)
                        host.vState(speaking ? "🎤 正在听…（说完自动出字）"
                                : pn > 0 ? "✍ 识别中…（可以接着说）" : "🎤 请说话…", lvl, pn > 0); });
                }
            }
            // Sends speech still in progress when stop() was called instead of discarding it.
            s = vad.flush();                 // release the tail: stop = "I'm done"
            if (s != null) flush(s, vad.lastFrames);
        } catch (Throwable t) { Log.w("MileVoice", "loop", t); }
        Log.i("MileVoice", "end frames=" + frames + " segs=" + seqNext);
        // Fewer than 10 frames (≈300 ms) read means the microphone gave almost no audio.
        if (frames < 10)
            h.post(() -> host.vErr(4, "麦克风没有声音（可能正被别的 App 使用），请稍后再试"));
        if (rec != null) {
            try { rec.stop(); } catch (Throwable ignored) {}
            try { rec.release(); } catch (Throwable ignored) {}
        }
        rec = null; on = false;
        // Posted after the loop ends, so checkEnd can finish the session even when no segment was
        // ever sent.
        h.post(() -> {                       // maybe nothing was pending at all
            stopping = true; checkEnd();
        });
    }

    // ——— segments → text ———
    private void flush(final byte[] pcm, int frames) {
        final int seq;
        // seq and pending are taken on the recording thread and pending is decremented on the main
        // thread, hence the lock.
        synchronized (this) { seq = seqNext++; pending++; }
        // Integer math per segment truncates, e.g. 600 frames → 180 tenths (18 s), 33 frames → 9
        // tenths.
        secs10 += frames * 3 / 10;                          // 30 ms frame = 0.3 tenths of a second
        final byte[] wav = wav(pcm);
        // For example, 320000 bytes / 32000 = 10.0 s. The value is rounded to one decimal before
        // sending.
        final double secs = pcm.length / 32000.0;           // 2 bytes/sample @ 16 kHz
        POOL.execute(() -> {
            String text = null;
            int e = 0; String msg = null;
            try {
                JSONObject r = Api.get(host.ctx()).call("asr",
                        new JSONObject()
                                .put("audio", Base64.encodeToString(wav, Base64.NO_WRAP))
                                .put("mime", "audio/wav")
                                .put("secs", Math.round(secs * 10) / 10.0)
                                .put("lang", lang)
                                .put("seq", seq),
                        true);
                text = r.optString("text", "");
            } catch (Api.ApiError ex) {
                // 401 → relogin; 402 → free minutes up; anything else → network.
                e = ex.status == 401 ? 1 : ex.status == 402 ? 2 : 3;
                if (ex.status == 402 && ex.body != null)
                    msg = "今天免费的 " + ex.body.optInt("free", 120) / 60
                            + " 分钟语音输入用完了 · 开会员不限时长";
            } catch (Throwable ex) { Log.w("MileVoice", "asr", ex); e = 3; }
            final String fText = text; final int fe = e; final String fmsg = msg;
            h.post(() -> {
                // pending is decremented before the ordering and end checks so checkEnd sees the
                // updated count.
                synchronized (this) { pending--; }
                if (fe != 0) {
                    // the first error is shown; auth/quota errors are always
                    // shown and stop the whole session, a network error alone
                    // keeps listening.
                    if (err == 0 || fe < 3) {
                        err = fe;
                        host.vErr(fe, fmsg != null ? fmsg :
                                fe == 1 ? "登录青松社通行证后即可语音输入（每天免费 2 分钟）"
                                        : "网络不好，这一句没识别出来，请再说一次");
                    }
                    // Auth and quota errors end the recording loop. A network error lets it keep
                    // listening.
                    if (fe != 3) on = false;
                }
                // A failed or empty segment still stores an entry so seqDone can move past it;
                // without it every later sentence would be held back forever.
                ready.put(seq, fText != null ? fText : "");
                // strictly in speaking order
                while (ready.containsKey(seqDone)) {
                    String t = ready.remove(seqDone); seqDone++;
                    if (t != null && !t.isEmpty()) host.vText(t);
                }
                checkEnd();
            });
        });
    }

    private void checkEnd() {
        // vEnd fires once, only after the loop has exited (stopping is set by its final post) and
        // no segment is still awaiting a reply.
        if (!on && stopping && pending <= 0 && !ended) {
            ended = true;
            host.vEnd();
        }
    }

    /** Raw 16-bit mono PCM → WAV file bytes. */
    static byte[] wav(byte[] pcm) {
        int dataLen = pcm.length;
        byte[] out = new byte[44 + dataLen];
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical 44-byte PCM header: RIFF size is 36 + data, byte rate 32000, block align 2, 16
        // bits, mono.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(SR).putInt(SR * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(dataLen);
        System.arraycopy(pcm, 0, out, 44, dataLen);
        return out;
    }

    // ——— energy VAD with pre-roll ———
    static final class Vad {
        double noise = 250, e = 0;
        boolean inSpeech = false;
        int startRun = 0, silent = 0, voicedN = 0, segFrames = 0;

        int idle = 0;                                  // quiet frames outside speech
        final ArrayDeque<byte[]> pre = new ArrayDeque<>();
        final ByteArrayOutputStream seg = new ByteArrayOutputStream(SR * 2 * 8);
        int lastFrames = 0;

        byte[] feed(short[] buf, int n) {
            byte[] raw = new byte[n * 2];
            double sum = 0;
            for (int i = 0; i < n; i++) {
                short v = buf[i];
                sum += (double) v * v;
                raw[i * 2] = (byte) v;
                raw[i * 2 + 1] = (byte) (v >> 8);
            }
            e = Math.sqrt(sum / Math.max(1, n));
            // The threshold is 2.6 × noise floor but never below 380, e.g. a floor of 250 gives
            // 650.
            boolean loud = e > Math.max(noise * 2.6, 380);
            // Capping the update at 3 × floor keeps a single sharp frame from lifting the floor
            // too far.
            if (!loud) noise = noise * 0.96 + Math.min(e, noise * 3) * 0.04; // noise floor follows quiet only
            if (!inSpeech) {
                pre.addLast(raw);
                // Keeps the last 12 frames (360 ms) so the segment starts before the onset was
                // detected.
                if (pre.size() > 12) pre.removeFirst();
                if (loud) { if (++startRun >= 2) {   // ≥60 ms loud = speech (ignore clicks)
                    inSpeech = true; seg.reset();
                    for (byte[] c : pre) seg.write(c, 0, c.length);
                    segFrames = pre.size(); pre.clear(); silent = 0; voicedN = startRun;
                    idle = 0;                        // re-arm the session watchdog
                } } else { startRun = 0; idle++; }
                return null;
            }
            seg.write(raw, 0, raw.length); segFrames++;
            if (loud) { silent = 0; voicedN++; } else silent++;
            // cut after ~690 ms of silence, at 600 frames, or after ~210 ms
            // of silence once the segment has reached 400 frames
            boolean cut = (silent >= 23) || segFrames >= 600
                    || (segFrames >= 400 && silent >= 7);
            if (!cut) return null;
            // A segment needs at least 6 loud frames (180 ms) to be sent. Shorter ones are dropped
            // but still reset state.
            byte[] out = (voicedN >= 6) ? seg.toByteArray() : null;
            lastFrames = segFrames;
            inSpeech = false; startRun = 0; idle = 0; seg.reset();
            return out;   // null = blip (under 6 loud frames)
        }

        byte[] flush() {                 // recording stopped mid-speech: cut here
            // Uses the same 6-loud-frame rule as a normal cut, so a stop right after a click sends
            // nothing.
            if (!inSpeech || voicedN < 6) return null;
            lastFrames = segFrames;
            inSpeech = false;
            return seg.toByteArray();
        }

        /**
         * Maps energy above the noise floor to 0..1, with 3000 RMS above the floor being full
         * scale.
         */
        float level() { return (float) Math.min(1.0, Math.max(0.0, (e - noise) / 3000.0)); }
    }
}
