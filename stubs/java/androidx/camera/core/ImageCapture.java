package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * Stand-in for the early CameraX API (the camera is a device that can't be had here). A picture
 * is taken from the device's next still frame; without a bound camera the request fails.
 */
public class ImageCapture extends UseCase {

    public enum CaptureMode { MIN_LATENCY, MAX_QUALITY }

    public enum ImageCaptureError { UNKNOWN_ERROR, CAMERA_CLOSED }

    public abstract static class OnImageCapturedListener {
        public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {
        }

        public void onError(ImageCaptureError imageCaptureError, String message, Throwable cause) {
        }
    }

    private Executor mExecutor;
    private OnImageCapturedListener mListener;

    public ImageCapture(ImageCaptureConfig config) {
    }

    public void takePicture(Executor executor, OnImageCapturedListener listener) {
        if (!CameraX.getBoundUseCases().contains(this)) {
            executor.execute(() -> listener.onError(ImageCaptureError.CAMERA_CLOSED,
                    "Not bound to a camera", new IllegalStateException("Not bound to a camera")));
            return;
        }
        mExecutor = executor;
        mListener = listener;
    }

    /** Called by the device with the still frame that answers a pending takePicture. */
    public void deliverCapture(ImageProxy image, int rotationDegrees) {
        OnImageCapturedListener listener = mListener;
        mListener = null;
        if (listener != null) {
            mExecutor.execute(() -> listener.onCaptureSuccess(image, rotationDegrees));
        }
    }
}
