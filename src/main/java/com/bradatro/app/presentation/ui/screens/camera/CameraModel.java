/*
 * Empty model for the camera screen; it holds no state.
 */
package com.bradatro.app.presentation.ui.screens.camera;

public class CameraModel implements CameraContract.IModel {
    public CameraModel() {
    }
}
