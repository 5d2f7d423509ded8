/*
 * Draws a brand heading above the first item of each run of same-brand items in a RecyclerView
 * laid out by a LinearLayoutManager. The inventory list is indexed by adapter position, so it must
 * hold the same items in the same order as the adapter; brands are compared ignoring case.
 * getItemOffsets opens a 50 dp gap above each item that starts a new brand. onDraw paints the
 * brand name with a line on each side into that gap, using one white paint with a 3 px stroke.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.model.Inventory;

import java.util.List;

public class BrandHeaderDecoration extends RecyclerView.ItemDecoration
{
    private Context context;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Inventory> inventory;

    public BrandHeaderDecoration(Context context, List<Inventory> inventory){
        this.context = context;
        this.inventory = inventory;
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(dpToPx(18));
        this.textPaint.setStrokeWidth(3f);
    }

    private void drawHeaders(Canvas canvas, RecyclerView parent){
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager == false){
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
        int childCount = parent.getChildCount();
        for (int i=0; i<childCount; i++){
            //Get the real position of the child
            int position = linearLayoutManager.findFirstVisibleItemPosition() + i;
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();
            float top = child.getTop() - layoutParams.topMargin;
            float bottom = child.getBottom() + layoutParams.bottomMargin;
            float height = bottom - top;
            float right = child.getRight();
            top = bottom - height;
            String group = this.inventory.get(position).Brand;

            // Item 0 always starts a group; a later item starts one when its brand differs from
            // the item before, the same test getItemOffsets uses, so each drawn heading has its
            // gap.
            if (position == 0)
            {
                drawHeader(group, right, top, child.getLeft(), canvas);
            }
            else
            {
                if (!group.equalsIgnoreCase(this.inventory.get(position - 1).Brand))
                {
                    drawHeader(group, right, top, child.getLeft(), canvas);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        // An item with no adapter position (-1) fails both tests and keeps the empty offsets from
        // the base call.
        if (parent.getChildAdapterPosition(view) == 0){
            outRect.set(0, dpToPx(50), 0, 0);
        }
        else {
            // The item's own adapter position decides its gap, as it decides its header in
            // drawHeaders.
            int i = parent.getChildAdapterPosition(view);
            if (i > 0)
            {
                String group = this.inventory.get(i).Brand;
                if (!group.equalsIgnoreCase(this.inventory.get(i-1).Brand))
                {
                    outRect.set(0, dpToPx(50), 0, 0);
                }
                else{
                    outRect.setEmpty();
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawHeaders(c, parent);
    }

    private void drawHeader(String text, float right, float top, float left, Canvas canvas){
        float textWidth = measureTextWidth(this.textPaint, text);
        float textHeight = getTextHeight(this.textPaint);

        // Text starts halfway across the width left after the text, plus 20 px: with right at 1080
        // and a 200 px wide name, (1080 - 200) / 2 + 20 = 460.
        float midPointToDrawText = right - textWidth;
        midPointToDrawText /= 2;
        midPointToDrawText += 20; //Plus the margin

        // The baseline sits one text height above the item's top edge, inside the reserved gap.
        canvas.drawText(text, midPointToDrawText, top - textHeight, this.textPaint);

        // The lines run a quarter text height above the baseline, from the item's left edge to 20
        // px before the text and from 20 px after it to the right edge; with a 24 px text height
        // and top at 200, the baseline is at 176 and the lines at 170.
        top = top - textHeight - textHeight / 4;
        canvas.drawLine(left, top, midPointToDrawText - 20, top, this.textPaint);
        canvas.drawLine(midPointToDrawText + textWidth + 20, top, right, top, this.textPaint);
    }

    private float measureTextWidth(Paint paint, String str){
        return paint.measureText(str);
    }

    private float getTextHeight(Paint paint){
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 50 dp gives 137.5 + 0.5, so 138 px.
     */
    private int dpToPx(int dp){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
