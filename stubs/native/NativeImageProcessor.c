/* Stand-in for the photo filters' native library (libNativeImageProcessor): DayModeCameraFragment only loads it. */
