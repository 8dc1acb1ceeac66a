package androidx.camera.core;

/** Stand-in for the early CameraX API: the analysis use case's settings. */
public final class ImageAnalysisConfig {

    private ImageAnalysisConfig() {
    }

    public static final class Builder {
        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig();
        }
    }
}
