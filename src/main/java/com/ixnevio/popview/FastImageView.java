/*
 * Adds a frame animation to an ImageView and draws it over the view's normal content.
 * setFrameAnimation stores the animation, registers the view as its callback and starts it.
 * verifyDrawable then accepts that drawable, so its frame invalidations redraw this view. While
 * the animation runs, onDraw paints its current frame stretched to the view's size.
 */
package com.ixnevio.popview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FastImageView extends ImageView {
    private AnimationDrawable frameAnimation;

    public FastImageView(Context context) {
        super(context);
    }

    public FastImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The animation must be non-null, because it is started immediately. This view is its callback,
     * so its frames advance and redraw the view.
     */
    public void setFrameAnimation(AnimationDrawable frameAnimation) {
        this.frameAnimation = frameAnimation;
        frameAnimation.setCallback(this);
        frameAnimation.start();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // If the animation were not accepted here, invalidate requests from its frames would be
        // ignored and it would not advance on screen.
        return who == frameAnimation || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (frameAnimation != null && frameAnimation.isRunning()) {
            // Bounds are reset on every draw so the frame follows the view's current size.
            frameAnimation.setBounds(0, 0, getWidth(), getHeight());
            frameAnimation.draw(canvas);
        }
    }
}
