package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's contrast filter: keeps its contrast. */
public class GPUImageContrastFilter extends GPUImageFilter {

    private float mContrast = 1.0f;

    public void setContrast(float contrast) {
        mContrast = contrast;
    }
}
