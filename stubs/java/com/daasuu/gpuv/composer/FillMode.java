package com.daasuu.gpuv.composer;

/** Stand-in for the GPU video composer's fill modes (the composer is not served). */
public enum FillMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP,
    CUSTOM
}
