package com.bradatro.app.presentation.ui.screens.camera.filters;

import android.graphics.drawable.Drawable;

/**
 * One entry of FilterLab: the id that the renderers switch on, the title shown on its menu button
 * and the button's image.
 */
public class Filter {

    private final int id;
    private final String title;
    private final Drawable image;

    public Filter(int id, String title, Drawable image) {
        this.id = id;
        this.title = title;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getImage() {
        return image;
    }

    @Override
    public String toString() {
        return id + " " + title;
    }
}
