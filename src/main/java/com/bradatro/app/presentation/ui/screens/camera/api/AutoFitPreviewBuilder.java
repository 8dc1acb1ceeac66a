/*
 * Creates a CameraX Preview and keeps a TextureView's transform in step with it. Each new preview
 * output becomes the view's surface and records the buffer size. Both that event and every layout
 * change rerun updateTransform, which rotates against the display and scales the buffer to cover
 * the view.
 */
package com.bradatro.app.presentation.ui.screens.camera.api;

import android.graphics.Matrix;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;

import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

/**
 * Builds a Preview use case whose output is shown in a TextureView, turned back by the display's
 * rotation and scaled to fill the view without distortion. Callers use
 * {@code AutoFitPreviewBuilder.Companion.build(config, textureView)}.
 */
public class AutoFitPreviewBuilder {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public Preview build(PreviewConfig config, TextureView viewFinder) {
            return new AutoFitPreviewBuilder(config, viewFinder).mUseCase;
        }
    }

    private final Preview mUseCase;
    private final TextureView mViewFinder;
    private Size mBufferSize;

    private AutoFitPreviewBuilder(PreviewConfig config, TextureView viewFinder) {
        mViewFinder = viewFinder;
        mUseCase = new Preview(config);
        mUseCase.setOnPreviewOutputUpdateListener(output -> {
            viewFinder.setSurfaceTexture(output.getSurfaceTexture());
            mBufferSize = output.getTextureSize();
            updateTransform();
        });
        viewFinder.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateTransform());
    }

    private void updateTransform() {
        Display display = mViewFinder.getDisplay();
        int viewWidth = mViewFinder.getWidth();
        int viewHeight = mViewFinder.getHeight();
        // Until the first output, the first layout and attachment to a window have all happened,
        // there is nothing to fit, so the call waits for the next trigger.
        if (mBufferSize == null || display == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotationDegrees = display.getRotation() * 90;
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        // The buffer is in the sensor's landscape orientation; upright it is turned a quarter.
        boolean upright = rotationDegrees % 180 == 0;
        float bufferWidth = upright ? mBufferSize.getHeight() : mBufferSize.getWidth();
        float bufferHeight = upright ? mBufferSize.getWidth() : mBufferSize.getHeight();
        // A TextureView stretches the buffer to its own size, so the matrix rescales each axis to
        // the buffer's scaled size. For a 640x480 buffer upright in a 1080x1920 view, scale is
        // max(2.25, 3) = 3, giving factors 1.33 and 1, and the extra width is cropped equally at
        // both sides.
        float scale = Math.max(viewWidth / bufferWidth, viewHeight / bufferHeight);

        Matrix matrix = new Matrix();
        matrix.postRotate(-rotationDegrees, centerX, centerY);
        matrix.postScale(scale * bufferWidth / viewWidth, scale * bufferHeight / viewHeight, centerX, centerY);
        mViewFinder.setTransform(matrix);
    }
}
