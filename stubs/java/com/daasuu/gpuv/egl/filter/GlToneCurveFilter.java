package com.daasuu.gpuv.egl.filter;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GPU video composer's tone curve filter: reads the RGB composite curve of a
 * Photoshop .acv file (big-endian shorts: version, curve count, then per curve its point count and
 * output/input pairs on a 0-255 scale) and keeps it as 0-1 control points; nothing is drawn.
 */
public class GlToneCurveFilter extends GlFilter {

    private PointF[] mRgbCompositeControlPoints;

    public GlToneCurveFilter(InputStream input) {
        try (DataInputStream in = new DataInputStream(input)) {
            in.readShort();
            if (in.readShort() < 1) {
                throw new IOException("No curve in the .acv data");
            }
            int count = in.readShort();
            mRgbCompositeControlPoints = new PointF[count];
            for (int i = 0; i < count; i++) {
                float y = in.readShort() / 255f;
                float x = in.readShort() / 255f;
                mRgbCompositeControlPoints[i] = new PointF(x, y);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable tone curve", e);
        }
    }
}
