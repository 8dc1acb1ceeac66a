/*
 * Shows a captured bitmap by placing a PhotoPreviewFragment in the activity's fragment container,
 * and passes the MediaPlayer on so the preview can resume video.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.bradatro.app.presentation.R;

public class NightModeCameraPresenter implements CameraContract.NightMode.IPresenter {

    private CameraContract.NightMode.IView mView;

    NightModeCameraPresenter(CameraContract.NightMode.IView view){
        this.mView = view;
    }

    @Override
    public void showImage(Bitmap image, MediaPlayer player) {
        // The "photoFragment" tag keeps a second preview from being added; a call made while one
        // is already shown does nothing.
        PhotoPreviewFragment previewFragment = (PhotoPreviewFragment) mView.getActivityFragmentManager().findFragmentByTag("photoFragment");
        if(previewFragment == null){
            PhotoPreviewFragment photoFragment = new PhotoPreviewFragment(image, player);
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state.
            mView.getActivityFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container, photoFragment, "photoFragment")
                    .commitAllowingStateLoss();
        }

    }

}
