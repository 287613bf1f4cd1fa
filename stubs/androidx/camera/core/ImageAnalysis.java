// Stand-in for CameraX's ImageAnalysis: hands the frames that ProcessCameraProvider plays (see
// there) to the analyzer through the analyzer's executor, one at a time. Until the analyzer closes
// a frame no other is handed over: the latest frame that came meanwhile waits and is handed over at
// the close, older ones are dropped (STRATEGY_KEEP_ONLY_LATEST, the only strategy the stand-in has).
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** Frame size of the stand-in's frames, whatever resolution is asked for. */
    private static final int FRAME_WIDTH = 16;
    private static final int FRAME_HEIGHT = 16;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private Frame open;
    private Frame waiting;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Stand-in only: ProcessCameraProvider hands in each frame it plays, a uniform frame of the
     * given Y, U and V levels taken at timestampNs.
     */
    public void offer(long timestampNs, int y, int u, int v) {
        Frame frame = new Frame(timestampNs, y, u, v);
        synchronized (this) {
            if (analyzer == null) {
                return;
            }
            if (open != null) {
                waiting = frame;
                return;
            }
            open = frame;
        }
        handOver(frame);
    }

    /** Stand-in only: unbinding drops the frame that waits. */
    public synchronized void dropWaiting() {
        waiting = null;
    }

    private void closed(Frame frame) {
        Frame next;
        synchronized (this) {
            if (open != frame) {
                return;
            }
            next = waiting;
            waiting = null;
            open = next;
        }
        if (next != null) {
            handOver(next);
        }
    }

    private void handOver(Frame frame) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        executor.execute(() -> analyzer.analyze(frame));
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    /**
     * A YUV_420_888 frame laid out as a phone's camera gives it: one array of the Y rows followed by
     * V and U interleaved (V first) at half the width and height; the Y plane has pixel stride 1,
     * the U and V planes are views into the interleaved part with pixel stride 2, each one byte
     * shorter than it. Every row stride is the width.
     */
    private final class Frame implements ImageProxy, ImageInfo {
        private final long timestamp;
        private final PlaneProxy[] planes;

        Frame(long timestamp, int y, int u, int v) {
            this.timestamp = timestamp;
            int size = FRAME_WIDTH * FRAME_HEIGHT;
            byte[] data = new byte[size + size / 2];
            Arrays.fill(data, 0, size, (byte) y);
            for (int i = size; i < data.length; i += 2) {
                data[i] = (byte) v;
                data[i + 1] = (byte) u;
            }
            planes = new PlaneProxy[] {
                plane(data, 0, size, 1),
                plane(data, size + 1, size / 2 - 1, 2),
                plane(data, size, size / 2 - 1, 2)
            };
        }

        private PlaneProxy plane(byte[] data, int offset, int length, int pixelStride) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice();
            return new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }

                @Override
                public int getRowStride() {
                    return FRAME_WIDTH;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }
            };
        }

        @Override
        public int getWidth() {
            return FRAME_WIDTH;
        }

        @Override
        public int getHeight() {
            return FRAME_HEIGHT;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void close() {
            closed(this);
        }
    }
}
