/*
 * Turns a CameraX capture into a filtered JPEG in shared storage and builds intents for picking
 * existing images or videos. savePhoto reads the frame's encoded bytes and decodes them to a
 * bitmap. It runs the bitmap through GPUImage with a filter taken from the renderer, writes the
 * result to disk, asks the media scanner to index the file and finally closes the frame.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.bradatro.app.presentation.ui.screens.camera.api.CameraRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraPresenter implements CameraContract.IPresenter {
    private CameraContract.IView mView;
    private CameraContract.IModel mModel;


    /**
     * Both are replaced at the start of each savePhoto call.
     */
    private GPUImage gpuImage;
    private String fileName;

    private static final String FOLDER_NAME = "BradaTro";

    public CameraPresenter(CameraContract.IView view) {
        this.mView = view;
        this.mModel = new CameraModel();
    }


    /**
     * Decodes the captured frame and applies the filter chosen by filterMode. The result is
     * written as a JPEG to Pictures/BradaTro, named by the current time in milliseconds.
     * Modes other than 1, 2, 4 and 5 set no filter.
     */
    @Override
    public void savePhoto(Context context, ImageProxy image, CameraRenderer renderer, int filterMode) {


        // The file name is the current time in milliseconds, so two saves within the same
        // millisecond share one path and the later write replaces the earlier.
        fileName = String.valueOf(System.currentTimeMillis());
        gpuImage = new GPUImage(context);

        // For a JPEG capture, plane 0 carries the whole compressed image, so its bytes decode
        // directly with BitmapFactory.
        ByteBuffer buffer = image.getImage().getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

        gpuImage.setImage(bitmapImage);

        switch (filterMode) {
            case 1:
                gpuImage.setFilter(renderer.applyFilter1());
                break;
            case 2:
                gpuImage.setFilter(renderer.applyFilter2());
                break;
            case 4:
                gpuImage.setFilter(renderer.applyFilter4());
                break;
            case 5:
                gpuImage.setFilter(renderer.applyFilter5());
                break;
        }

        // Renders the decoded bitmap through the selected filter and returns a new bitmap.
        bitmapImage = gpuImage.getBitmapWithFilterApplied();

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        try {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(picturesDirectory, FOLDER_NAME + "/" + fileName + ".jpg");
            File folder = file.getParentFile();

            // The result of mkdirs is ignored; if the folder cannot be created, the
            // FileOutputStream below throws an IOException instead.
            folder.mkdirs();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // Quality 85 on the 0 to 100 scale; try-with-resources closes the stream even if
                // compress throws.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                fileOutputStream.flush();
            }

            // Indexing makes the new file visible to gallery apps; the callback only logs the
            // path.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, (path, uri) -> {
                Log.d("ScanTest", path);
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached whether or not the write succeeded, so the frame is returned to CameraX in both
        // cases.
        image.close();
    }

    @Override
    public Intent openExistingImage(Context context) {
        // A wildcard type plus EXTRA_MIME_TYPES narrows the picker to JPEG and PNG.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }

    @Override
    public Intent openExistingVideo(Context context) {
        // The same pattern as openExistingImage, limited to MP4 and MPEG video.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        String[] mimeTypes = {"video/mp4", "video/mpeg"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }


}
