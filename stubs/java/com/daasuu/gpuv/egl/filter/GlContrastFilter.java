package com.daasuu.gpuv.egl.filter;

/** Stand-in for the GPU video composer's contrast filter: keeps its contrast. */
public class GlContrastFilter extends GlFilter {

    private float mContrast = 1.2f;

    public void setContrast(float contrast) {
        mContrast = contrast;
    }
}
