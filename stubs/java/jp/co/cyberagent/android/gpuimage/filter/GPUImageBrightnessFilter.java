package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's brightness filter: keeps its brightness. */
public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float mBrightness;

    public void setBrightness(float brightness) {
        mBrightness = brightness;
    }
}
