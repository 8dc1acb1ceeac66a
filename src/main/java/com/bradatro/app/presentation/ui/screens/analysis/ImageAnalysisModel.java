/*
 * Empty model for the analysis contract, with no state or behavior.
 */
package com.bradatro.app.presentation.ui.screens.analysis;

public class ImageAnalysisModel implements ImageAnalysisContract.IModel {
}
