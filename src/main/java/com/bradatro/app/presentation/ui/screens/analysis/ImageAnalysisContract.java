package com.bradatro.app.presentation.ui.screens.analysis;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Groups the view, presenter and model interfaces of the image analysis screen.
 */
public interface ImageAnalysisContract {
    interface IView {
    }

    interface IPresenter {
        boolean saveImage(Context context, Bitmap bitmap, String name);
    }

    interface IModel {
    }
}
