package com.bradatro.app.presentation.ui.entities;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * The "description" object of a CIMMS entry, mapped by Gson by field name.
 */
public class CimmsDescription {
    public String title;
    public String text;

    public CimmsDescription() {
    }

    /**
     * The title in bold, then the text on the next line; either may be missing.
     */
    public Spanned toSpanned() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (title != null) {
            builder.append(title, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text != null) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(text);
        }
        return builder;
    }
}
