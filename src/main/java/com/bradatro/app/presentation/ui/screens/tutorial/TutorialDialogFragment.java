/*
 * Shows the tutorial layout as a dialog whose close button dismisses it; onDismiss then passes the
 * event on to the single listener stored by setOnDismissListener.
 */
package com.bradatro.app.presentation.ui.screens.tutorial;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bradatro.app.presentation.R;

/**
 * Explains the camera on first launch; the listener set with setOnDismissListener hears when it
 * closes.
 */
public class TutorialDialogFragment extends DialogFragment {

    /**
     * Held only in this field, so a dialog recreated by the system has no listener until one is
     * set again.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_dialog, container, false);
        view.findViewById(R.id.tutorial_close_button).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, whether from the close button or any other way the dialog
        // closes, after the base class has done its own work.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
