/*
 * Keeps both selected values as fractions from 0 to 1. It turns them into pixels for drawing and
 * touch, and back into T for the listener. A touch-down picks the nearer thumb, moves drag it, and
 * up or cancel lets it go and notifies. Every setter and every drag keeps the min fraction at or
 * below the max fraction.
 */
package de.ralrorix.catalog.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import de.ralrorix.catalog.R;

/**
 * A bar with two thumbs, dragged by touch, that selects a range between an absolute minimum and
 * maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told of the selected values, while dragging when setNotifyWhileDragging(true) was called,
     * and when a thumb is let go.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * Kept as T only so normalizedToValue can tell which Number type to build.
     */
    private final T absoluteMinValue;
    /**
     * The range ends are read once as doubles, and all conversions work on them.
     */
    private final double absoluteMin;
    private final double absoluteMax;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Selected values as fractions of the range, 0 at the minimum and 1 at the maximum.
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * Set on touch-down and reset to NO_THUMB on up or cancel.
     */
    private int pressedThumb = NO_THUMB;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        // 12 dp in pixels. At density 2 the radius is 24 px, so the bar is 72 px high and 384 px
        // wide when unconstrained.
        this.thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the max fraction so the thumbs never cross. A value outside the absolute
        // range has already been clamped to 0 or 1; the listener is not called.
        normalizedMinValue = Math.min(valueToNormalized(value), normalizedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(valueToNormalized(value), normalizedMinValue);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit from the parent the bar asks for 16 radii; otherwise it takes the
        // offered size. The height is always 3 radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (thumbRadius * 16) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(getResources().getColor(R.color.slubDarkGrey));
        // The track starts one radius in from each edge, the same span normalizedToScreen uses, so
        // thumbs at 0 and 1 stay fully inside the view.
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(getResources().getColor(R.color.slubDarkBlue));
        // The selected stretch is drawn before the thumbs so the thumbs cover its ends.
        canvas.drawLine(normalizedToScreen(normalizedMinValue), centerY, normalizedToScreen(normalizedMaxValue), centerY, paint);
        drawThumb(canvas, normalizedToScreen(normalizedMinValue), centerY, pressedThumb == MIN_THUMB);
        drawThumb(canvas, normalizedToScreen(normalizedMaxValue), centerY, pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setColor(getResources().getColor(pressed ? R.color.slubRed : R.color.slubDarkRed));
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the event, so the event passes on to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb is chosen once per gesture; later moves keep moving it even past the
                // other thumb, where it is held at the other's position.
                pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Tracking the down event makes a tap jump the chosen thumb to the finger.
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    trackTouchEvent(event);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NO_THUMB) {
                    trackTouchEvent(event);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Up falls into this branch, so up and cancel both release the thumb, redraw and
                // notify once; a cancel reports the values reached so far.
                pressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                notifyListener();
                break;
        }
        return true;
    }

    /**
     * The thumb closer to x; where both sit on one spot, the one on the side x lies on.
     */
    private int nearestThumb(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        if (minX == maxX) {
            // When the thumbs overlap, a touch left of them takes the min thumb and one at or
            // right of them takes the max thumb, so either can be pulled free. With both at x=100,
            // x=90 gives MIN_THUMB and x=110 gives MAX_THUMB.
            return x < minX ? MIN_THUMB : MAX_THUMB;
        }
        // A tie goes to the min thumb.
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? MIN_THUMB : MAX_THUMB;
    }

    private void trackTouchEvent(MotionEvent event) {
        double value = screenToNormalized(event.getX());
        if (pressedThumb == MIN_THUMB) {
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else if (pressedThumb == MAX_THUMB) {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
        }
    }

    private float normalizedToScreen(double normalized) {
        // Maps 0..1 onto radius..width-radius. With width 400 and radius 24, 0.5 gives 24 + 0.5 *
        // 352 = 200.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout the width is 0, so the usable width is negative; returning 0 avoids
        // dividing by it.
        if (width <= 0) {
            return 0d;
        }
        // Clamped so a finger beyond either end pins the thumb at 0 or 1. With radius 24, x=10
        // gives a negative fraction and becomes 0.
        return Math.min(1d, Math.max(0d, (x - thumbRadius) / width));
    }

    private double valueToNormalized(T value) {
        // Equal ends would divide by zero, so every value then maps to 0.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // With range 10..20 and fraction 0.35 this gives 13.5.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        // Integer and Long ranges round, so 13.5 comes back as 14; any other type is returned as a
        // Double.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        return (T) Double.valueOf(value);
    }
}
