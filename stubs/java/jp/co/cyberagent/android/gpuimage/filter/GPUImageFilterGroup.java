package jp.co.cyberagent.android.gpuimage.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for GPUImage's filter group: the filters in the order they apply. */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> mFilters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        mFilters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }
}
