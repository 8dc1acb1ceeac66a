package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

/** Stand-in for the early CameraX API: one camera frame, as handed over by the device. */
public interface ImageProxy extends AutoCloseable {

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    Image getImage();

    PlaneProxy[] getPlanes();

    @Override
    void close();
}
