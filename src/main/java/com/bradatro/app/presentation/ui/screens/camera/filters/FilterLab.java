/*
 * Keeps one process-wide, ordered list of the selectable camera filters, with ids 5, 4, 2 and 1,
 * each paired with a display name and a drawable. These ids match the filterType cases in
 * CameraRenderer. getInstance builds the list on its first call, using the application context, so
 * the singleton does not hold on to an activity. getFilters returns the live list, so callers see
 * the effect of changeFiltersOrder, which moves a chosen filter to the front, and of
 * resetFiltersOrder, which restores the starting order.
 */
package com.bradatro.app.presentation.ui.screens.camera.filters;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bradatro.app.presentation.R;

import java.util.ArrayList;
import java.util.List;

public class FilterLab {

    private static FilterLab instance = null;

    public static final String FILTER_1 = "RainVision", FILTER_2 = "Enhance", FILTER_4 = "Dynamic", FILTER_5 = "Default";

    private List<Filter > filters = new ArrayList<>();

    private Context mContext;

    private FilterLab(Context context) {
        mContext = context.getApplicationContext();
        if (filters.isEmpty()) {
            filters.add(new Filter(5, FILTER_5 , ContextCompat.getDrawable(mContext, R.drawable.filter5)));
            filters.add(new Filter(4, FILTER_4 , ContextCompat.getDrawable(mContext, R.drawable.filter4)));
            filters.add(new Filter(2, FILTER_2 , ContextCompat.getDrawable(mContext, R.drawable.filter2)));
            filters.add(new Filter(1, FILTER_1 , ContextCompat.getDrawable(mContext, R.drawable.filter1)));
        }
    }

    public static FilterLab getInstance(Context context) {
        if(instance == null) {
            instance = new FilterLab(context);
        }
        return instance;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Drops any earlier swaps and recreates the Filter objects, with freshly loaded drawables, in
     * the constructor's order 5, 4, 2, 1.
     */
    public void resetFiltersOrder(){
        filters.clear();
        if (filters.isEmpty()) {
            filters.add(new Filter(5, FILTER_5 , ContextCompat.getDrawable(mContext, R.drawable.filter5)));
            filters.add(new Filter(4, FILTER_4 , ContextCompat.getDrawable(mContext, R.drawable.filter4)));
            filters.add(new Filter(2, FILTER_2 , ContextCompat.getDrawable(mContext, R.drawable.filter2)));
            filters.add(new Filter(1, FILTER_1 , ContextCompat.getDrawable(mContext, R.drawable.filter1)));
        }
    }

    /**
     * Swaps the first entry whose id matches with the entry at position 0, instead of shifting the
     * list. For example, from 5, 4, 2, 1, choosing 2 gives 2, 4, 5, 1. If no id matches, filterPos
     * ends equal to the list size and filters.get throws IndexOutOfBoundsException.
     */
    public void changeFiltersOrder(int filterType) {

        Log.d("FilterList", "--------Start---------");

        Log.d("FilterList", filterType + " filter");

        int filterPos = 0;
        for (Filter f : filters) {
            Log.d("FilterList", f.getId() + " For");
            if (f.getId() == filterType) {
                break;
            }
            filterPos++;
        }
        Log.d("FilterList", filterPos + " place");
        Filter oldFirstFilter = filters.get(filterPos);
        filters.set(filterPos, filters.get(0));
        filters.set(0, oldFirstFilter);
        Log.d("FilterList", filters.toString());
        Log.d("FilterList", "--------End-----------");
    }

}
