/*
 * Every builder setting is dropped here, unlike CameraX, whose builder keeps it.
 */
package androidx.camera.core;

import android.util.Size;

/** Stand-in for the early CameraX API: the capture use case's settings. */
public final class ImageCaptureConfig {

    private ImageCaptureConfig() {
    }

    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig();
        }
    }
}
