/*
 * A RelativeLayout that inflates a title, description and optional icon row into itself and fills
 * it from custom XML attributes. The constructor reads every attribute and recycles the TypedArray
 * first. It then inflates the layout, looks up the child views and applies the values, so the
 * lookups depend on the inflate having run. The setters later change the title, description or
 * title size on the same child views.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;

public class CompoundTitleAndDescView extends RelativeLayout
{
    private TextView titleView;
    private TextView descView;
    private ImageView iconView;
    private ViewGroup iconLayout;

    public CompoundTitleAndDescView(Context context) {
        this(context, null);
    }

    public CompoundTitleAndDescView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundTitleAndDescView, 0 , 0);

        String title = typedArray.getString(R.styleable.CompoundTitleAndDescView_ctdTitle);
        String description = typedArray.getString(R.styleable.CompoundTitleAndDescView_ctdDescription);
        Drawable iconDrawable = typedArray.getDrawable(R.styleable.CompoundTitleAndDescView_ctdIcon);
        // With no icon drawable the default is 2 (gone); with one it is 0 (visible). An explicit
        // ctdIconVisibility overrides either.
        int iconDefaultVisibility = iconDrawable == null ? 2 : 0;
        int iconVisibility = typedArray.getInteger(R.styleable.CompoundTitleAndDescView_ctdIconVisibility, iconDefaultVisibility);

        int titleTextColor = typedArray.getColor(R.styleable.CompoundTitleAndDescView_ctdTitleColor, Color.BLACK);
        int descTextColor = typedArray.getColor(R.styleable.CompoundTitleAndDescView_ctdDescriptionColor, Color.BLACK);

        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_list_item_title_desc, this, true);

        titleView = findViewById(R.id.textViewTitle);
        descView = findViewById(R.id.textViewDesc);
        iconView = findViewById(R.id.icon);
        iconLayout = findViewById(R.id.layoutIcon);

        titleView.setText(title);
        descView.setText(description);

        // Black is also the default, so a color is applied only when it differs from black; an
        // explicit black keeps the layout's own color.
        if (titleTextColor != Color.BLACK)
        {
            titleView.setTextColor(titleTextColor);
        }
        if (descTextColor != Color.BLACK){
            descView.setTextColor(descTextColor);
        }

        isInEditMode();

        if (iconDrawable != null)
        {
            // The drawable becomes the icon view's background, not its image content.
            iconView.setBackground(iconDrawable);
        }

        // Values other than 0, 1 or 2 leave the icon visibility as the inflated layout sets it.
        switch (iconVisibility){
            case 0:
                iconView.setVisibility(View.VISIBLE);
                break;
            case 1:
                iconView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                iconView.setVisibility(View.GONE);
                break;
        }

        // Taps anywhere on the icon's container are forwarded as a click on the icon view, so a
        // click listener on the icon covers the whole area.
        iconLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                iconView.performClick();
            }
        });
    }

    public TextView getDescriptionTextView(){
        return descView;
    }

    public void setDescription(String desc){
        descView.setText(desc);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setTitleTextSize(int size){
        // Size is in scaled pixels, so it follows the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
