/*
 * An image view that fits its drawable inside itself and lets the user pinch to zoom and drag to
 * pan, all by editing one Matrix. onMeasure rebuilds the fitted, centered matrix and resets zoom
 * to 1, so each new measure discards any zoom or pan. Each touch event goes first to the
 * ScaleGestureDetector, whose listener scales the matrix and updates zoomScale and the overflow
 * values. The drag handling then reads the matrix translation and clamps the move with those
 * values. A touch that ends within 3 px of where it went down counts as a click.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView
{
    private ScaleGestureDetector scaleDetector;
    private Matrix imageMatrix = new Matrix();

    private float[] matrixValues;
    private float baseHeight, baseWidth, spareWidth, spareHeight;
    /**
     * How far the zoomed image exceeds the view on each axis: negative while it is smaller, and 0
     * until the first accepted scale step.
     */
    private float overflowX, overflowY;

    /**
     * Zoom relative to the fitted size; the scale listener keeps it between 0.5 and 4.
     */
    private float zoomScale = 1f;

    private int touchMode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private PointF dragStart = new PointF();
    private PointF downPoint = new PointF();

    public ZoomableImageView(Context context){
        super(context);

        initialize(context);
    }

    public ZoomableImageView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);

        initialize(context);
    }

    public ZoomableImageView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        initialize(context);
    }

    private int getBmWidth(){
        Drawable drawable = getDrawable();
        if (drawable != null){
            return drawable.getIntrinsicWidth();
        }

        return 0;
    }

    private int getBmHeight(){
        Drawable drawable = getDrawable();
        if (drawable != null){
            return drawable.getIntrinsicHeight();
        }

        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int bitmapHeight = getBmHeight();
        final int bitmapWidth = getBmWidth();
        final float viewWidth = getMeasuredWidth();
        final float viewHeight = getMeasuredHeight();

        float scaleVal;

        // When the view is wider than the image in proportion, its height limits the fit.
        if (viewWidth * bitmapHeight > viewHeight * bitmapWidth)
        {
            scaleVal = viewHeight / bitmapHeight;
        }
        else
        {
            // Example: a 1080 x 1920 view and a 2000 x 1000 image give 1080 x 1000, which is not
            // greater than 1920 x 2000, so the width limits the fit and scaleVal is 1080 / 2000 =
            // 0.54.
            scaleVal = viewWidth / bitmapWidth;
        }

        this.imageMatrix.setScale(scaleVal, scaleVal);
        this.zoomScale = 1f;

        this.baseWidth = scaleVal * bitmapWidth;
        this.baseHeight = scaleVal * bitmapHeight;
        this.spareHeight = viewHeight - this.baseHeight;
        this.spareWidth = viewWidth - this.baseWidth;

        // In that example the fit is 1080 x 540 with 1380 px of spare height, so the image moves
        // down 690 px to sit centered.
        this.imageMatrix.postTranslate(this.spareWidth / 2.0f, this.spareHeight / 2.0f);

        this.setImageMatrix(this.imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector runs first, so a pinch step is already in the matrix when its
        // translation is read below.
        this.scaleDetector.onTouchEvent(event);
        this.imageMatrix.getValues(this.matrixValues);

        float x = this.matrixValues[Matrix.MTRANS_X];
        float y = this.matrixValues[Matrix.MTRANS_Y];
        PointF clickPoint = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                this.dragStart.set(event.getX(), event.getY());
                this.downPoint.set(this.dragStart);
                this.touchMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.dragStart.set(event.getX(), event.getY());
                this.downPoint.set(this.dragStart);
                this.touchMode = ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((touchMode == ZOOM || (touchMode == DRAG && this.zoomScale > 0.5f)))
                {
                    // dragStart moves to the current point after each move, so every delta is
                    // measured from the previous event, not from the touch-down point.
                    float deltaX = clickPoint.x - this.dragStart.x;
                    float deltaY = clickPoint.y - this.dragStart.y;

                    float scaleWidth = Math.round(this.baseWidth * this.zoomScale);
                    float scaleHeight = Math.round(this.baseHeight * this.zoomScale);

                    boolean limitX = false;
                    boolean limitY = false;

                    // When the zoomed image is smaller than the view on both axes, the drag is not
                    // clamped; when it fits on one axis, motion along that axis is dropped and
                    // only the other axis is clamped.
                    if (scaleWidth < getWidth() && scaleHeight < getHeight())
                    {
                        limitX = false;
                        limitY = false;
                    }
                    else if (scaleWidth < getWidth())
                    {
                        deltaX = 0;
                        limitY = true;
                    }
                    else if (scaleHeight < getHeight())
                    {
                        deltaY = 0;
                        limitX = true;
                    }
                    else
                    {
                        limitX = true;
                        limitY = true;
                    }

                    if (limitY)
                    {
                        // Translation stays within [-overflow, 0] so the image edge never pulls
                        // inside the view edge: with overflowY 400 and y at -100, a delta of 150
                        // becomes 100 and the top lands at 0, while a delta of -350 becomes -300
                        // and y stops at -400.
                        if (y + deltaY > 0)
                        {
                            deltaY = -y;
                        }
                        else if (y + deltaY < -this.overflowY)
                        {
                            deltaY = -(y + this.overflowY);
                        }
                    }

                    if (limitX)
                    {
                        if (x + deltaX > 0)
                        {
                            deltaX = -x;
                        }
                        else if (x + deltaX < -this.overflowX)
                        {
                            deltaX = -(x + this.overflowX);
                        }
                    }

                    this.imageMatrix.postTranslate(deltaX, deltaY);
                    this.dragStart.set(clickPoint.x, clickPoint.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                this.touchMode = NONE;
                // downPoint is also reset when a second finger goes down, so after a pinch the
                // release is compared with that point.
                int movedX = (int)Math.abs(clickPoint.x - this.downPoint.x);
                int movedY = (int)Math.abs(clickPoint.y - this.downPoint.y);
                if (movedX < 3 && movedY < 3)
                {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                this.touchMode = NONE;
                break;
        }

        this.setImageMatrix(this.imageMatrix);
        this.invalidate();

        // Returning true consumes every event, so the move and up events of the gesture keep
        // arriving.
        return true;
    }

    private void initialize(Context context)
    {
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.matrixValues = new float[9];
        this.setImageMatrix(this.imageMatrix);
        this.setScaleType(ImageView.ScaleType.MATRIX);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scaleFactor = detector.getScaleFactor();
            float newScale = zoomScale * scaleFactor;
            // A step that would reach 0.5 or 4 is dropped whole rather than clamped: at zoom 3.9 a
            // factor of 1.05 gives 4.095, so nothing changes.
            if (newScale < 4.0f && newScale > 0.5f)
            {
                zoomScale = newScale;
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                overflowX = baseWidth * zoomScale - viewWidth;
                overflowY = baseHeight * zoomScale - viewHeight;
                float scaledWidth = baseWidth * zoomScale;
                float scaledHeight = baseHeight * zoomScale;

                // While the zoomed image still fits the view on either axis, it scales about the
                // view's center; once it exceeds both axes, it scales about the pinch focus.
                if (scaledWidth <= viewWidth || scaledHeight <= viewHeight)
                {
                    imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth/2.0f, viewHeight/2.0f);
                }
                else
                {
                    imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }
            return true;
        }
    }
}
