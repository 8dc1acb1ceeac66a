package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Stand-in for GPUImage's view, which needs OpenGL ES: it shows the image it is given in a plain
 * ImageView and keeps the filter on the view without drawing it.
 */
public class GPUImageView extends FrameLayout {

    private final GPUImage mGPUImage;
    private final ImageView mImageView;
    private float mRatio;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGPUImage = new GPUImage(context);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
        mImageView.setImageBitmap(bitmap);
    }

    /** Width over height; the view keeps that shape inside its measured width. */
    public void setRatio(float ratio) {
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width / mRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public Bitmap capture() throws InterruptedException {
        return mGPUImage.getBitmapWithFilterApplied();
    }
}
