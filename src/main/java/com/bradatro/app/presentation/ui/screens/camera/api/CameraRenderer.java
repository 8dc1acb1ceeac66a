/*
 * Turns camera frames into filtered previews. Whenever the TextureView delivers a new frame, the
 * listener copies it into a Bitmap, builds a GPUImage filter chain chosen by the integer
 * filterType, and passes both to the GPUImageView. filterType is the only state changed after
 * construction, through setFilterType, so the next frame after a change uses the new chain. Each
 * apply method builds a fresh filter: a tone curve whose control points are written in 0..255 and
 * scaled to 0..1, sometimes followed by brightness and contrast steps in a group. The callbacks
 * for surface creation, resize and destroy do nothing.
 */
package com.bradatro.app.presentation.ui.screens.camera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public class CameraRenderer implements TextureView.SurfaceTextureListener {

    /**
     * Read on every frame to pick the filter chain; only 0, 1, 2, 4 and 5 have cases in
     * chooseAndApplyFilter. The two-argument constructor leaves it at 0, which selects the
     * pass-through filter.
     */
    private int filterType;

    private TextureView textureView;

    private GPUImageView image;

    private Context context;

    public GPUImageView getImage() {
        return image;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    private int mWidth, mHeight;

    public CameraRenderer(Context context, int width,
                          int height, TextureView textureView,
                          GPUImageView image, int filterType) {
        mWidth = width;
        mHeight = height;
        this.textureView = textureView;
        this.image = image;
        this.filterType = filterType;
        this.context = context;
    }

    public CameraRenderer(Context context,
                          GPUImageView image) {
        this.context = context;
        this.image = image;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    /**
     * Runs for each new frame. getBitmap copies the view's current content into a newly allocated
     * Bitmap, so every frame costs one bitmap allocation plus a filter pass.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Bitmap bitmap = textureView.getBitmap();
        chooseAndApplyFilter(bitmap);
    }

    /**
     * A new filter object is built and set on every call, even when filterType has not changed. A
     * value with no case, such as 3, leaves the view's current filter in place, and setImage then
     * renders the bitmap through that filter.
     */
    public void chooseAndApplyFilter(Bitmap bitmap) {
        switch (filterType) {
            case 0:
                image.setFilter(applyOrigin());
                break;
            case 1:
                image.setFilter(applyFilter1());
                break;
            case 2:
                image.setFilter(applyFilter2());
                break;
            case 4:
                image.setFilter(applyFilter4());
                break;
            case 5:
                image.setFilter(applyFilter5());
                break;
        }
        image.setImage(bitmap);
    }

    /**
     * A plain GPUImageFilter passes pixels through unchanged, so this gives the unfiltered image.
     */
    public GPUImageFilter applyOrigin() {
        return new GPUImageFilter();
    }

    /**
     * An eight-point curve on the combined RGB channel is the only effect here. Each point is
     * scaled by intToFloat, so (46, 47) becomes about (0.180, 0.184).
     */
    public GPUImageToneCurveFilter applyFilter1() {
        PointF[] filterPoints =
                {
                        new PointF(intToFloat(0), intToFloat(0)),
                        new PointF(intToFloat(46), intToFloat(47)),
                        new PointF(intToFloat(72), intToFloat(212)),
                        new PointF(intToFloat(109), intToFloat(23)),
                        new PointF(intToFloat(159), intToFloat(139)),
                        new PointF(intToFloat(213), intToFloat(211)),
                        new PointF(intToFloat(234), intToFloat(219)),
                        new PointF(intToFloat(255), intToFloat(255))
                };
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setRgbCompositeControlPoints(filterPoints);
        return toneCurveFilter;
    }

    /**
     * GPUImageFilterGroup runs its filters in the order they are added. Here the tone curve output
     * is brightened by 0.03 and then given contrast 0.9. In GPUImage, brightness 0 and contrast 1
     * are neutral, so both are small shifts.
     */
    public GPUImageFilterGroup applyFilter2() {
        PointF[] filterPoints =
                {
                        new PointF(intToFloat(0), intToFloat(0)),
                        new PointF(intToFloat(40), intToFloat(43)),
                        new PointF(intToFloat(63), intToFloat(8)),
                        new PointF(intToFloat(115), intToFloat(110)),
                        new PointF(intToFloat(255), intToFloat(255))
                };
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setRgbCompositeControlPoints(filterPoints);
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        brightnessFilter.setBrightness(0.03f);
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
        contrastFilter.setContrast(0.9f);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(toneCurveFilter);
        filterGroup.addFilter(brightnessFilter);
        filterGroup.addFilter(contrastFilter);
        return filterGroup;
    }

    /**
     * The single middle point (226, 184) scales to about (0.886, 0.722), which lies below the
     * diagonal and pulls highlights down before contrast is raised to 1.2.
     */
    public GPUImageFilterGroup applyFilter4() {
        PointF[] filterPoints =
                {
                        new PointF(intToFloat(0), intToFloat(0)),
                        new PointF(intToFloat(226), intToFloat(184)),
                        new PointF(intToFloat(255), intToFloat(255))
                };
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setRgbCompositeControlPoints(filterPoints);
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
        contrastFilter.setContrast(1.2f);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(toneCurveFilter);
        filterGroup.addFilter(contrastFilter);
        return filterGroup;
    }

    /**
     * Contrast 1.23 is added before the 0.1 brightness lift. Swapping the two adds would change
     * the output, because each filter works on the previous filter's result.
     */
    public GPUImageFilterGroup applyFilter5() {
        PointF[] filterPoints =
                {
                        new PointF(intToFloat(0), intToFloat(0)),
                        new PointF(intToFloat(39), intToFloat(24)),
                        new PointF(intToFloat(57), intToFloat(53)),
                        new PointF(intToFloat(85), intToFloat(78)),
                        new PointF(intToFloat(255), intToFloat(255))
                };
        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setRgbCompositeControlPoints(filterPoints);
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
        contrastFilter.setContrast(1.23f);
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        brightnessFilter.setBrightness(0.1f);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(toneCurveFilter);
        filterGroup.addFilter(contrastFilter);
        filterGroup.addFilter(brightnessFilter);
        return filterGroup;
    }

    //converte um valor qualquer em % para ser usado em GPUImageToneCurveFilter
    private float intToFloat(int pos) {
        // The factor is about 1/255, which maps 0..255 onto 0..1. For example, 255 gives about 1.0
        // and 128 gives about 0.502.
        return pos * 0.003921569f;
    }

}
