/*
 * Returns the second ImageButton among a Toolbar's direct children, in child order, or null when
 * there are fewer than two.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarUtils
{
    public static View findSecondImageButton(Toolbar toolbar){
        boolean navIconSet = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String defaultNavContentDescription = navIconSet ? toolbar.getNavigationContentDescription().toString() : "navigationIcon";
        // The navigation description gets a non-empty value while the children are scanned and is
        // cleared again afterwards if it started empty, so the toolbar ends with the description
        // it had, except that an empty one becomes null.
        toolbar.setNavigationContentDescription(defaultNavContentDescription);

        ArrayList<View> potentialViews = new ArrayList<View>();
        for (int i=0; i<toolbar.getChildCount(); i++){
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton){
                potentialViews.add(child);
            }
        }

        View secondImageButton = null;
        if (potentialViews.size() > 1)
        {
            secondImageButton = potentialViews.get(1);
        }

        if (!navIconSet){
            toolbar.setNavigationContentDescription(null);
        }

        return secondImageButton;
    }
}
