/*
 * Lets one parent view widen the touch areas of several children, since a view holds only one
 * TouchDelegate. expandTouchArea grows the target's hit rectangle and installs a plain
 * TouchDelegate on the parent. If the parent already has a group, the delegate is added to it; if
 * it has another delegate, both are wrapped in a new group. The group passes every touch event to
 * all its delegates in the order they were added.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchDelegateGroup extends TouchDelegate
{
    private final List<TouchDelegate> delegates = new ArrayList<>();
    private static final Rect EMPTY_RECT = new Rect();

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        float x = event.getX();
        float y = event.getY();
        for (TouchDelegate delegate : this.delegates)
        {
            // Reset event's location to fit in new delegate
            event.setLocation(x, y);
            // The |= runs the call every time, so each delegate sees the event even after one has
            // handled it; the result is true if any did.
            handled |= delegate.onTouchEvent(event);
        }
        return handled;
    }

    private TouchDelegateGroup(View view){
        // The group's own bounds are an empty rectangle, so only its delegates act on touches.
        super(EMPTY_RECT, view);
    }

    private void addDelegate(TouchDelegate touchDelegate){
        if (touchDelegate != null){
            this.delegates.add(touchDelegate);
        }
    }

    public static void expandTouchArea(final View touchTarget, final View drawer, final float expansion)
    {
        // The work runs later from the view's message queue, not during this call, so the hit
        // rectangle is read at that later point.
        drawer.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                touchTarget.setEnabled(true);
                touchTarget.getHitRect(bounds);
                // The hit rectangle is in the parent's coordinates, as TouchDelegate bounds need:
                // an expansion of 20 turns (100, 100, 140, 140) into (80, 80, 160, 160).
                bounds.top -= expansion;
                bounds.left -= expansion;
                bounds.right += expansion;
                bounds.bottom += expansion;

                if (touchTarget.getParent() instanceof View)
                {
                    TouchDelegate existingDelegate = ((View)touchTarget.getParent()).getTouchDelegate();
                    TouchDelegate expandTouchArea = new TouchDelegate(bounds, touchTarget);
                    if (existingDelegate == null) {
                        ((View)touchTarget.getParent()).setTouchDelegate(expandTouchArea);
                    } else {
                        if (existingDelegate instanceof TouchDelegateGroup) {
                            ((TouchDelegateGroup) existingDelegate).addDelegate(expandTouchArea);
                        } else {
                            TouchDelegateGroup delegateGroup = new TouchDelegateGroup(touchTarget);
                            delegateGroup.addDelegate(existingDelegate);
                            delegateGroup.addDelegate(expandTouchArea);
                            ((View)touchTarget.getParent()).setTouchDelegate(delegateGroup);
                        }
                    }
                }
            }
        });
    }
}
