/*
 * Only the target resolution is kept; rotation and lens facing are dropped, unlike CameraX's
 * builder.
 */
package androidx.camera.core;

import android.util.Size;

/** Stand-in for the early CameraX API: the preview's settings. */
public final class PreviewConfig {

    private final Size mTargetResolution;

    private PreviewConfig(Size targetResolution) {
        mTargetResolution = targetResolution;
    }

    public Size getTargetResolution() {
        return mTargetResolution;
    }

    public static final class Builder {
        private Size mTargetResolution = new Size(640, 480);

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            mTargetResolution = resolution;
            return this;
        }

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(mTargetResolution);
        }
    }
}
