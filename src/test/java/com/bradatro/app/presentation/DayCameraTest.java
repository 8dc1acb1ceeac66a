/*
 * Tests the day camera on a fresh start after the filter order is reset. Frames pushed into the
 * view finder reach the GPU view under the current filter, and the menu reorders FilterLab. A
 * gated filter asks for a subscription, the shutter saves a photo or asks for the camera
 * permission, and a two-finger pinch narrows the preview's crop region.
 */
package com.bradatro.app.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;

import androidx.camera.core.Preview;

import com.bradatro.app.presentation.ui.screens.camera.filters.Filter;
import com.bradatro.app.presentation.ui.screens.camera.filters.FilterLab;
import com.bradatro.app.presentation.ui.screens.subscription.SubscriptionDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import phone.Phone;

/** The day camera's filtered preview and menu, the shutter, pinch zoom. */
public class DayCameraTest extends AppTestBase {

    /**
     * Filter ids in FilterLab's current order, compared below after menu taps.
     */
    private int[] filterOrder() {
        return FilterLab.getInstance(activity).getFilters().stream().mapToInt(Filter::getId).toArray();
    }

    @Test
    public void previewFramesReachTheGpuViewWithTheChosenFilterAndTheMenuReorders() {
        start();
        Bitmap frame = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        TextureView viewFinder = activity.findViewById(R.id.view_finder);
        Phone.showFrame(viewFinder, frame);
        GPUImageView gpuView = activity.findViewById(R.id.temp_finder);
        assertNotNull(gpuView.getGPUImage().getBitmapWithFilterApplied());
        // Before any choice is made, the preview runs a filter group.
        assertTrue(gpuView.getGPUImage().getFilter() instanceof GPUImageFilterGroup);

        openMenu(R.id.filter_btn4_layout);
        assertEquals("RainVision", text(R.id.filter_btn1_text));
        tap(R.id.filter_btn1_layout);
        // Choosing RainVision, id 1, puts it first in the order, the slot that button 4 shows,
        // while 5 takes the last slot.
        assertArrayEquals(new int[]{1, 4, 2, 5}, filterOrder());
        assertEquals("RainVision", text(R.id.filter_btn4_text));
        Phone.showFrame(viewFinder, frame);
        assertTrue(gpuView.getGPUImage().getFilter() instanceof GPUImageToneCurveFilter);
    }

    @Test
    public void gatedFilterOpensTheSubscriptionDialogWithoutASubscription() {
        start();
        openMenu(R.id.filter_btn4_layout);
        assertEquals("Dynamic", text(R.id.filter_btn3_text));
        tap(R.id.filter_btn3_layout);
        assertNotNull(shown(SubscriptionDialogFragment.class));
        // The gated tap leaves the order at 5, 4, 2, 1, against the 1, 4, 2, 5 that an ungated
        // choice gives.
        assertArrayEquals(new int[]{5, 4, 2, 1}, filterOrder());
    }

    @Test
    public void shutterWritesTheTurnedPhotoUnderPicturesBradaTro() {
        start();
        Bitmap frame = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Phone.showFrame(activity.findViewById(R.id.view_finder), frame);
        tap(R.id.take_photo_button);
        File[] photos = saved("jpg");
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);
    }

    @Test
    public void shutterAsksForTheCameraWithoutIt() {
        start();
        // The permission is withdrawn after start, so the shutter's own check asks for the camera,
        // and only for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(R.id.take_photo_button);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private MotionEvent pinch(int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Two fingers sit on y = 240, span apart and centred on x = 160; a span of 100 puts
            // them at 110 and 210.
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 240;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void pinchOutZoomsThePreviewByCroppingTheSensor() {
        start();
        touch(pinch(MotionEvent.ACTION_DOWN, 1, 100));
        // Pointer index 1, shifted into the action's index bits, marks the second finger going
        // down.
        touch(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        // Sixteen moves widen the span from 100 to 400 in steps of 20.
        for (float span = 100; span <= 400; span += 20) {
            touch(pinch(MotionEvent.ACTION_MOVE, 2, span));
        }
        Rect crop = bound(Preview.class).getCropRegion();
        assertNotNull(crop);
        assertTrue(crop.left > 0 && crop.width() < 4000);
        // A centred crop keeps equal margins of crop.left on each side of the 4000-wide span.
        assertEquals(4000 - 2 * crop.left, crop.width());
        // The zoom label shows one decimal, between 1.0x and 1.9x after this pinch.
        assertTrue(text(R.id.zoom_text).matches("Zoom: 1\\.\\dx"));
    }
}
