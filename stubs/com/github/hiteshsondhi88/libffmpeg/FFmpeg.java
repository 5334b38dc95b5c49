// Stand-in for the FFmpeg wrapper library: it runs the system's `ffmpeg` program (on PATH)
// and reports back on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FFmpeg {

    private static final String PROGRAM = "ffmpeg";
    private static final File DEV_NULL = new File("/dev/null");

    private static FFmpeg instance;
    // result of `ffmpeg -version`, checked once
    private static Boolean supported;

    // the run in progress, null when none
    private Run current;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            // The context is ignored here, unlike the library, which keeps it to reach its
            // installed binary.
            instance = new FFmpeg();
        }
        return instance;
    }

    // Reports onStart, then onSuccess or onFailure, then onFinish, all on the main looper.
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Never throws FFmpegNotSupportedException here, unlike the library, which throws it on an
        // unsupported CPU; a missing or failing ffmpeg program is reported through onFailure
        // instead, and the check runs once per process.
        final boolean ok = isSupported();
        post(() -> {
            handler.onStart();
            if (ok) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
            handler.onFinish();
        });
    }

    // Runs `ffmpeg args...` on a background thread; callbacks go to the main looper.
    public synchronized void execute(String[] args, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // An empty args array is not refused here, so ffmpeg is started with no arguments; the
        // library throws IllegalArgumentException for an empty command.
        if (current != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final Run run = new Run(args, handler);
        current = run;
        deliver(run, handler::onStart);
        Thread thread = new Thread(run::work, "ffmpeg-run");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return current != null;
    }

    // Stops the run in progress; it sends no further callbacks.
    public void killRunningProcesses() {
        Run run;
        synchronized (this) {
            run = current;
            current = null;
        }
        if (run != null) {
            run.kill();
        }
    }

    private static synchronized boolean isSupported() {
        if (supported == null) {
            boolean ok = false;
            try {
                Process p = new ProcessBuilder(PROGRAM, "-version")
                        .redirectInput(ProcessBuilder.Redirect.from(DEV_NULL))
                        .redirectOutput(ProcessBuilder.Redirect.to(DEV_NULL))
                        .redirectError(ProcessBuilder.Redirect.to(DEV_NULL))
                        .start();
                if (p.waitFor(30, TimeUnit.SECONDS)) {
                    ok = p.exitValue() == 0;
                } else {
                    p.destroyForcibly();
                }
            } catch (IOException e) {
                ok = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            supported = ok;
        }
        return supported;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Posts a callback that is dropped if the run was killed before it is delivered.
    private void deliver(final Run run, final Runnable callback) {
        post(() -> {
            if (!run.isKilled()) {
                callback.run();
            }
        });
    }

    // Posts the final callbacks; the run counts as ended just before onFinish is called.
    private void deliverEnd(final Run run, final boolean success, final String output) {
        post(() -> {
            if (run.isKilled()) {
                return;
            }
            if (success) {
                run.handler.onSuccess(output);
            } else {
                run.handler.onFailure(output);
            }
            if (run.isKilled()) {
                return;
            }
            synchronized (FFmpeg.this) {
                if (current == run) {
                    current = null;
                }
            }
            run.handler.onFinish();
        });
    }

    private class Run {
        final String[] args;
        final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean killed;

        Run(String[] args, ExecuteBinaryResponseHandler handler) {
            this.args = args;
            this.handler = handler;
        }

        synchronized boolean isKilled() {
            return killed;
        }

        synchronized void kill() {
            killed = true;
            if (process != null) {
                process.destroyForcibly();
            }
        }

        // background thread: start ffmpeg, pass on its lines, then its result
        void work() {
            List<String> command = new ArrayList<>();
            command.add(PROGRAM);
            for (String a : args) {
                command.add(a);
            }
            Process p;
            try {
                synchronized (this) {
                    if (killed) {
                        return;
                    }
                    p = new ProcessBuilder(command)
                            .redirectErrorStream(true)
                            .redirectInput(ProcessBuilder.Redirect.from(DEV_NULL))
                            .start();
                    process = p;
                }
            } catch (IOException e) {
                deliverEnd(this, false, String.valueOf(e.getMessage()));
                return;
            }

            StringBuilder all = new StringBuilder();
            StringBuilder line = new StringBuilder();
            try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    all.append(buf, 0, n);
                    for (int i = 0; i < n; i++) {
                        char c = buf[i];
                        if (c == '\n' || c == '\r') {
                            sendLine(line);
                        } else {
                            line.append(c);
                        }
                    }
                }
            } catch (IOException e) {
                // stream closed, e.g. by a kill
            }
            sendLine(line);

            int status;
            try {
                status = p.waitFor();
            } catch (InterruptedException e) {
                p.destroyForcibly();
                return;
            }
            if (isKilled()) {
                return;
            }
            deliverEnd(this, status == 0, all.toString());
        }

        private void sendLine(StringBuilder line) {
            if (line.length() == 0) {
                return;
            }
            final String text = line.toString();
            line.setLength(0);
            deliver(this, () -> handler.onProgress(text));
        }
    }
}
