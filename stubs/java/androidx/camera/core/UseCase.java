package androidx.camera.core;

/**
 * Stand-in for the early CameraX API (the camera is a device that can't be had here): the base
 * of the use cases that CameraX binds.
 */
public abstract class UseCase {

    /** Drops what the use case holds; the device no longer feeds it. */
    public void clear() {
        CameraX.unbind(this);
    }
}
