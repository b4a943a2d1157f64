package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView supports display of the area the user touches to select graphic regions.
 */
public class ImageViewSelectable extends android.support.v7.widget.AppCompatImageView {
    /* Pixel coordinates where the user started touching */
    private int downX = 0;
    private int downY = 0;
    /* Pixel coordinates where the user last touched */
    private int upX = 0;
    private int upY = 0;
    /* Whether the selection tool is being used */
    private boolean selecting = false;
    /* Current paint for showing the selection */
    private Paint paint;    
    /* The callback to notify when a selection ends */
    public interface SelectionListener {
        /**
         * Receives an empty Rect on reset, otherwise the selection clipped to the drawn image.
         */
        abstract void onSelected(Rect bounds);
    }
    private SelectionListener upCallback = null;

    public ImageViewSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        int color = getContext().getResources().getColor(R.color.selection_color);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    /**
     * Reports an empty Rect so the listener drops its current selection.
     */
    public final void resetSelection() {
        downX = 0;
        downY = 0;
        upX = 0;
        upY = 0;
        if (upCallback != null) {
            upCallback.onSelected(new Rect());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reset any selection
        resetSelection();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (selecting) {
            Rect boundingRect = new Rect(Math.min(downX,upX),Math.min(downY,upY),
                Math.max(upX,downX),Math.max(upY,downY));
            // intersect clips the outline to the drawn image and returns false when they don't
            // overlap, so nothing is drawn then.
            if (boundingRect.intersect(getImageBounds(this))) {
                canvas.drawRect(boundingRect, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = (int)event.getX();
                downY = (int)event.getY();
                upX = downX;
                upY = downY;
                // A new press hides the previous outline until the finger moves.
                selecting = false;
            break;
            case MotionEvent.ACTION_MOVE:
            {
                int currentX = (int)event.getX();
                int currentY = (int)event.getY();
                // Add some hysteresis to remove noisy updates to the bounding rect.
                if (!selecting || Math.abs(currentX - upX) > 5 || Math.abs(currentY - upY) > 5) {
                    upX = currentX;
                    upY = currentY;
                    invalidate();
                }
                selecting = true;
            }
            // Skips the trailing invalidate; this branch already redraws whenever the corner
            // changes.
            return true;
            case MotionEvent.ACTION_UP:
                if (upCallback != null) {
                    Rect boundingRect = new Rect(Math.min(downX,upX),Math.min(downY,upY),
                        Math.max(upX,downX),Math.max(upY,downY));
                    // Under 5 pixels in either direction counts as a tap, e.g. 100,100 to 103,140
                    // is only 3 wide.
                    if (boundingRect.width() < 5 || boundingRect.height() < 5) {
                        // Treat as a tap: unselect image
                        resetSelection();
                    } else {
                        // A selection wholly outside the drawn image reports nothing.
                        if (boundingRect.intersect(getImageBounds(this))) {
                            upCallback.onSelected(boundingRect);
                        }
                    }
                }
                break;
            default:
                // Other actions, such as cancel, are consumed without redrawing.
                return true;
        }
        invalidate();

        return true;
    }

    public void setOnUpCallback(SelectionListener listener) {
        upCallback = listener;
    }



    /**
     * Helper function returns the rectangle for where the image is actually being drawn,
     * relative to the ImageView itself.  Just using the ImageView's bounding rectangle
     * is not enough because the image is often resized to fit within the view, making
     * parts of the view blank.
     * @param imageView the view whose drawn image is measured
     * @return the drawn image's bounds, or an empty rectangle if there is no image
     */
    public static Rect getImageBounds(android.widget.ImageView imageView) {
        // Only the matrix scale entries are read; the offset is derived from centering instead.
        // Example: a 200x100 drawable at scale 1.5 is 300x150; in a 400x200 view that gives left
        // 50, top 25, rect (50,25,350,175).
        if (imageView != null && imageView.getDrawable() != null) {
            // Scaling factors
            float mValues[] = new float[9];
            Matrix m = imageView.getImageMatrix();
            m.getValues(mValues);
            float scaleX = mValues[Matrix.MSCALE_X];
            float scaleY = mValues[Matrix.MSCALE_Y];

            // Apply scaling factors
            Drawable drawable = imageView.getDrawable();
            int imgWidth = drawable.getIntrinsicWidth();
            int imgHeight = drawable.getIntrinsicHeight();
            int scaledWidth = Math.round(imgWidth * scaleX);
            int scaledHeight = Math.round(imgHeight * scaleY);

            // The image is assumed to be centered in the view
            int imgViewWidth = imageView.getWidth();
            int imgViewHeight = imageView.getHeight();
            // Goes negative when the scaled image is larger than the view.
            int top = (int) (imgViewHeight - scaledHeight) / 2;
            int left = (int) (imgViewWidth - scaledWidth) / 2;
            return new Rect(
                /* left= */ left,
                /* top= */ top,
                /* right= */ left + scaledWidth,
                /* bottom= */ top + scaledHeight
            );
        }
        // Fallback on nothing
        return new Rect();
    }

}
