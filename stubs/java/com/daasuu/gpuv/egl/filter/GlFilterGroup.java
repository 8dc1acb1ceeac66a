package com.daasuu.gpuv.egl.filter;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the GPU video composer's filter group: the filters in the order they apply. */
public class GlFilterGroup extends GlFilter {

    private final List<GlFilter> mFilters;

    public GlFilterGroup(GlFilter... filters) {
        mFilters = Arrays.asList(filters);
    }
}
