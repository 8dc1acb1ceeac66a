package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Stand-in for GPUImage's renderer, which needs OpenGL ES and a GL thread that this host lacks:
 * it keeps the image and the filter; the filter is not drawn, so the image comes back as given.
 */
public class GPUImage {

    private Bitmap mImage;
    private GPUImageFilter mFilter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return mImage;
    }
}
