package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the early CameraX API (the camera is a device that can't be had here). It keeps the
 * use cases bound to a lifecycle, so that whoever plays the camera can hand its preview and frames
 * to them; they are unbound when the lifecycle is destroyed.
 */
public final class CameraX {

    public enum LensFacing { FRONT, BACK }

    private static final List<UseCase> sBound = new ArrayList<>();

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        sBound.addAll(Arrays.asList(useCases));
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                sBound.removeAll(Arrays.asList(useCases));
            }
        });
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                ((Preview) useCase).open();
            }
        }
    }

    public static void unbindAll() {
        sBound.clear();
    }

    static void unbind(UseCase useCase) {
        sBound.remove(useCase);
    }

    /** The use cases that the camera feeds now, for whoever plays the device. */
    public static List<UseCase> getBoundUseCases() {
        return new ArrayList<>(sBound);
    }
}
