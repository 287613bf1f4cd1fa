/*
 * Stand-in for CameraX's ProcessCameraProvider: there is no camera device here, so binding an
 * ImageAnalysis plays camera frames from a file instead.
 *
 * Frame file: named by the system property fit.cameraFramesFile, read at bindToLifecycle. One frame
 * a line, in time order:
 *     <timeMs> <Y> <U> <V>
 * timeMs: when the frame is taken, in milliseconds after the bind (decimals allowed, e.g. 33.333);
 * Y, U, V: the frame's levels, 0 to 255 (decimals are rounded), the same in every pixel. Blank lines
 * and lines starting with '#' are skipped. No property or no such file: the bind works and no frame
 * comes. Example, a fingertip over the lit lens: "0 116 100 200".
 *
 * Frames: YUV_420_888, 16x16, laid out as a phone's camera gives them (see ImageAnalysis.Frame);
 * getImageInfo().getTimestamp() is (SystemClock.uptimeMillis() at the bind + timeMs), in nanoseconds.
 *
 * Clock: each frame is posted on the main looper at (uptime at the bind + timeMs), so it comes when
 * the main looper's clock reaches that time; under Robolectric's paused looper that is when the
 * test or the start advances the clock (ShadowLooper.idleFor, ...). Since a camera films in real time
 * (and MeasureActivity throttles frames by the wall clock), a frame is also never handed out before
 * timeMs of real time has passed since the bind: the main thread waits for that. So advancing the
 * looper by 20 s, at once or in steps (e.g. idleFor(100 ms) in a loop), plays 20 s of frames in
 * about 20 s of real time. Advance it soon after the bind: frames whose real time has already passed
 * come at once as the looper catches up, and most of them are dropped, as on a busy phone. The
 * analyzer gets each frame through the executor given to setAnalyzer, one at a time (see
 * ImageAnalysis: a frame that comes while one is open waits, replacing any older one, until that one
 * is closed). unbindAll stops the frames.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ImageAnalysis> playing = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ProcessCameraProvider provider = new ProcessCameraProvider();
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(provider));
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                play((ImageAnalysis) useCase);
            }
        }
        CameraControl control = new CameraControl();
        return () -> control;
    }

    public void unbindAll() {
        handler.removeCallbacksAndMessages(this);
        for (ImageAnalysis analysis : playing) {
            analysis.dropWaiting();
        }
        playing.clear();
    }

    private void play(ImageAnalysis analysis) {
        List<double[]> frames = readFrames();
        if (frames.isEmpty()) {
            return;
        }
        playing.add(analysis);
        long startUptime = SystemClock.uptimeMillis();
        long startNanos = System.nanoTime();
        Runnable player = new Runnable() {
            private int index;

            @Override
            public void run() {
                double[] frame = frames.get(index);
                long early = Math.round(frame[0] * 1e6) - (System.nanoTime() - startNanos);
                if (early > 0) {
                    try {
                        Thread.sleep(early / 1_000_000, (int) (early % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                analysis.offer(startUptime * 1_000_000 + Math.round(frame[0] * 1e6),
                        level(frame[1]), level(frame[2]), level(frame[3]));
                if (++index < frames.size()) {
                    handler.postAtTime(this, ProcessCameraProvider.this, at(startUptime, frames.get(index)));
                }
            }
        };
        handler.postAtTime(player, this, at(startUptime, frames.get(0)));
    }

    private static long at(long startUptime, double[] frame) {
        return startUptime + (long) Math.ceil(frame[0]);
    }

    private static int level(double value) {
        return (int) Math.round(Math.max(0, Math.min(255, value)));
    }

    private static List<double[]> readFrames() {
        List<double[]> frames = new ArrayList<>();
        String name = System.getProperty("fit.cameraFramesFile");
        if (name == null || !Files.isRegularFile(Paths.get(name))) {
            return frames;
        }
        Path path = Paths.get(name);
        try {
            for (String line : Files.readAllLines(path)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length != 4) {
                    throw new IllegalArgumentException(path + ": not <timeMs> <Y> <U> <V>: " + line);
                }
                double[] frame = new double[4];
                for (int i = 0; i < 4; i++) {
                    frame[i] = Double.parseDouble(parts[i]);
                }
                frames.add(frame);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return frames;
    }
}
