package androidx.camera.core;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;

/**
 * Stand-in for the early CameraX API (the camera is a device that can't be had here). Once bound,
 * the preview hands its listener an output surface in the configured resolution; zoom keeps the
 * crop region that the camera would apply.
 */
public class Preview extends UseCase {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture mSurfaceTexture;
        private final Size mTextureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize) {
            mSurfaceTexture = surfaceTexture;
            mTextureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        public Size getTextureSize() {
            return mTextureSize;
        }
    }

    private final PreviewConfig mConfig;
    private OnPreviewOutputUpdateListener mListener;
    private Rect mCropRegion;

    public Preview(PreviewConfig config) {
        mConfig = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        mListener = listener;
    }

    void open() {
        if (mListener != null) {
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            Size size = mConfig.getTargetResolution();
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            mListener.onUpdated(new PreviewOutput(surfaceTexture, size));
        }
    }

    public void zoom(Rect crop) {
        mCropRegion = crop;
    }

    /** The sensor crop the camera applies, for whoever plays the device. */
    public Rect getCropRegion() {
        return mCropRegion;
    }
}
