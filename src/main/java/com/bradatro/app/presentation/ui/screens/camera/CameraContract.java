/*
 * Declares the roles of the camera screen: a view that starts and stops the camera, a presenter
 * that saves frames and builds pick intents, and an empty model. NightMode holds a second set for
 * the night-mode screen. Its view hands the presenter its context, CameraX use cases and the
 * activity's fragment manager, and its presenter shows a captured bitmap through that fragment
 * manager.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.FragmentManager;

import com.bradatro.app.presentation.ui.screens.camera.api.CameraRenderer;

public interface CameraContract {
    interface IView{
        void startCamera(int mode);
        void stopCamera();
        void startImageAnalysis(Uri uri);
    }

    interface IModel {

    }

    interface IPresenter{
        void savePhoto(Context context, ImageProxy image, CameraRenderer renderer, int mode);
        /**
         * Implementations return an ACTION_PICK intent for the caller to launch; nothing is
         * started here.
         */
        Intent openExistingImage(Context context);
        Intent openExistingVideo(Context context);
    }


    interface NightMode {
        interface IView {
            void stopCamera();
            void startCamera();

            Context getContext();
            ImageCapture getImageCapture();
            ImageAnalysis getImageAnalysis();
            /**
             * Returns the activity's fragment manager, which hosts the photo preview.
             */
            FragmentManager getActivityFragmentManager();
        }

        interface IPresenter {
        /**
         * A null player means a still photo; a non-null one means a frame paused from video.
         */
        void showImage(Bitmap image, MediaPlayer mediaPlayer);
        }

        interface IModel {

        }


    }
}
