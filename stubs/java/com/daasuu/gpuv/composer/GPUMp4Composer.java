package com.daasuu.gpuv.composer;

import com.daasuu.gpuv.egl.filter.GlFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the GPU video composer, which is not served and needs OpenGL ES and the device's
 * codecs: on a background thread it writes the source video to the destination unchanged (the
 * filter is kept, not drawn), reporting progress and then completion. A source it can't read is
 * reported as a failure; after cancel the partial output is deleted and cancellation reported.
 */
public class GPUMp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String mSrcPath;
    private final String mDestPath;
    private GlFilter mFilter;
    private FillMode mFillMode = FillMode.PRESERVE_ASPECT_FIT;
    private Listener mListener;
    private volatile boolean mCanceled;

    public GPUMp4Composer(String srcPath, String destPath) {
        mSrcPath = srcPath;
        mDestPath = destPath;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        mFillMode = fillMode;
        return this;
    }

    public GPUMp4Composer filter(GlFilter filter) {
        mFilter = filter;
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        mListener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        new Thread(this::compose, "GPUMp4Composer").start();
        return this;
    }

    public void cancel() {
        mCanceled = true;
    }

    private void compose() {
        File source = mSrcPath == null ? null : new File(mSrcPath);
        if (source == null || !source.canRead() || source.length() == 0) {
            mListener.onFailed(new IOException("Cannot read the source video " + mSrcPath));
            return;
        }
        File dest = new File(mDestPath);
        long total = source.length();
        long written = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (mCanceled) {
                    break;
                }
                out.write(buffer, 0, read);
                written += read;
                mListener.onProgress((double) written / total);
            }
        } catch (IOException e) {
            dest.delete();
            mListener.onFailed(e);
            return;
        }
        if (mCanceled) {
            dest.delete();
            mListener.onCanceled();
        } else {
            mListener.onCompleted();
        }
    }
}
