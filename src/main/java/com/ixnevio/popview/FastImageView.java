package com.ixnevio.popview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its AnimationDrawable over the normal content, but only while that
 * animation is running.
 */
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
     * The animation must be non-null, because it is started immediately.
     */
    public void setFrameAnimation(AnimationDrawable frameAnimation) {
        this.frameAnimation = frameAnimation;
        frameAnimation.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super so the frame sits on top, and a stopped animation is not drawn.
        if (frameAnimation != null && frameAnimation.isRunning()) {
            frameAnimation.draw(canvas);
        }
    }
}
