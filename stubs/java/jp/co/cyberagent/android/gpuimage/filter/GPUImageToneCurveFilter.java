package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

/** Stand-in for GPUImage's tone curve filter: keeps its RGB control points. */
public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] mRgbCompositeControlPoints;

    public void setRgbCompositeControlPoints(PointF[] points) {
        mRgbCompositeControlPoints = points;
    }
}
