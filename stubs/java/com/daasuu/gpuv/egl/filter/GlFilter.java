package com.daasuu.gpuv.egl.filter;

/** Stand-in for the GPU video composer's filter base (not served, needs OpenGL ES): kept, not drawn. */
public class GlFilter {
}
