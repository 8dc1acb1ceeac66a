/*
 * Writes a bitmap as a JPEG into a BradaTro folder under the shared Pictures directory and asks
 * the media scanner to index it. The result is a boolean that the fragment turns into a toast.
 */
package com.bradatro.app.presentation.ui.screens.analysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageAnalysisPresenter implements ImageAnalysisContract.IPresenter {

    private static final String FOLDER_NAME = "BradaTro";

    private ImageAnalysisContract.IView mView;
    private ImageAnalysisContract.IModel mModel;

    public ImageAnalysisPresenter(ImageAnalysisContract.IView mView) {
        this.mView = mView;
        this.mModel = new ImageAnalysisModel();
    }

    @Override
    public boolean saveImage(Context context, Bitmap bitmap, String name) {
        Matrix matrix = new Matrix();

        // Portrait bitmaps get a 90-degree rotation on the matrix and a debug log line.
        if(bitmap.getWidth() < bitmap.getHeight()) {
            matrix.postRotate(90);
            Log.d("IsRotated", "rotated");
        } else {
            matrix.postRotate(0);
        }

        try {
            File exportPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Files land in Pictures/BradaTro; saving again under the same name overwrites
            // the earlier file.
            final File file = new File(exportPath, FOLDER_NAME + "/" + name + ".jpg");
            // mkdirs creates the folder and any missing parents, and its result is ignored; if the
            // folder still cannot be made, the stream constructor throws FileNotFoundException and
            // the method returns false.
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when compress throws; JPEG quality is 85
            // of 100.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                outputStream.flush();
            }
            // Scanning makes the new file visible to gallery apps; the callback only logs. The uri
            // is null when the scan fails.
            MediaScannerConnection.scanFile(context,
                    new String[] { file.toString() }, null,
                    (path, uri) -> {
                        Log.d("ScanTest", path);
                        Log.d("ScanTestUri", String.valueOf(uri));
                    });
            // True means the file was written and a scan was requested; the scan runs
            // asynchronously and is not awaited.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Returns true only when the storage state equals MEDIA_MOUNTED, that is, mounted with read
     * and write access.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
