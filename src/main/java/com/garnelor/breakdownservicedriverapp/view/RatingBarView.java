/*
 * A horizontal row of starCount star ImageViews, built once in the constructor from XML
 * attributes; a tap on a star fills it and every star before it. setStar redraws the row and
 * relies on the view's children being exactly those stars in order, since it casts getChildAt
 * results. setClickable only switches whether taps change the rating.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnelor.breakdownservicedriverapp.R;

public class RatingBarView extends LinearLayout
{

    private int starCount;
    private int starPadding;
    private int rating;
    private float starSize;
    private boolean clickable = true;
    private Drawable emptyStar;
    private Drawable fullStar;


    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatingBarView);
        // The defaults are raw pixels: 20 px per star and 13 px of right padding.
        this.starSize = typedArray.getDimension(R.styleable.RatingBarView_starImageSize, 20);
        this.starCount = typedArray.getInteger(R.styleable.RatingBarView_starCount, 5);
        this.emptyStar = typedArray.getDrawable(R.styleable.RatingBarView_starEmpty);
        this.fullStar = typedArray.getDrawable(R.styleable.RatingBarView_starFill);
        this.starPadding = typedArray.getInt(R.styleable.RatingBarView_starPadding, 13);

        typedArray.recycle();

        for (int i=0; i<starCount; i++)
        {
            ImageView imageView = createStarView(context);

            imageView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (clickable)
                    {
                        // The tapped star's index plus one, so the third star gives a rating of 3.
                        rating = RatingBarView.this.indexOfChild(v) + 1;

                        setStar(rating);
                    }
                }
            });

            this.addView(imageView);
        }
    }

    @Override
    public void setClickable(boolean clickable)
    {
        // super.setClickable is not called, so the layout's own clickable state stays as it is,
        // and the stars keep their listeners, which check this flag.
        this.clickable = clickable;
    }

    public void setStar(int rating)
    {
        // Clamped to 0..starCount: with 5 stars, 7 draws 5 and -2 draws 0, while 3 fills children
        // 0 to 2 and empties 3 and 4.
        rating = rating > this.starCount ? this.starCount : rating;
        rating = rating < 0 ? 0 : rating;

        for (int i=0; i<rating; i++)
        {
            ImageView imageView = (ImageView)getChildAt(i);
            imageView.setImageDrawable(this.fullStar);
        }

        for (int i=this.starCount-1; i>=rating; i--)
        {
            ImageView imageView = (ImageView)getChildAt(i);
            imageView.setImageDrawable(this.emptyStar);
        }
    }

    private ImageView createStarView(Context context)
    {
        int roundedStarSize = Math.round(this.starSize);

        ImageView imageView = new ImageView(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(roundedStarSize, roundedStarSize);
        imageView.setLayoutParams(params);

        // The padding sits inside the square size, so a 60 px star with 13 px of padding leaves 47
        // px of width for the drawable.
        imageView.setPadding(0,0, this.starPadding, 0);
        imageView.setImageDrawable(this.emptyStar);

        return imageView;
    }
}
