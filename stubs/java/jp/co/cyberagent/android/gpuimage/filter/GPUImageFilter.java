package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's pass-through filter (no OpenGL here): filters are kept, not drawn. */
public class GPUImageFilter {
}
