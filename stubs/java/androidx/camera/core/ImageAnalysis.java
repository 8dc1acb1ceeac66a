package androidx.camera.core;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the early CameraX API (the camera is a device that can't be had here): the frames
 * that the device hands to a bound analysis run through its analyzer on the analyzer's executor.
 */
public class ImageAnalysis extends UseCase {

    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE, ACQUIRE_NEXT_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    @Override
    public void clear() {
        super.clear();
        mAnalyzer = null;
    }

    /** Called by the device with a new frame; the returned task ends when the analyzer has run. */
    public FutureTask<Void> deliverFrame(ImageProxy image, int rotationDegrees) {
        Analyzer analyzer = mAnalyzer;
        FutureTask<Void> task = new FutureTask<>(() -> analyzer.analyze(image, rotationDegrees), null);
        mExecutor.execute(task);
        return task;
    }
}
