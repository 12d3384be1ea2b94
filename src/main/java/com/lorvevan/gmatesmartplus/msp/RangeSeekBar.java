/*
 * A custom View that stores the absolute bounds and the two selected values as doubles, maps them
 * to x positions on a padded track, and converts them back to T only when they are read or drawn.
 * Touch handling picks a thumb on ACTION_DOWN, moves it on each ACTION_MOVE, and notifies the
 * listener only on ACTION_UP. absMin <= selectedMin <= selectedMax <= absMax holds throughout,
 * because the setters and drag clamp every change. The two bounds must differ, since valueToX
 * divides by their difference.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar between an absolute minimum and maximum with two thumbs, dragged to pick a selected range.
 * The listener hears the selected values when a drag ends.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called only from ACTION_UP, never while a thumb is moving or from the setters.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept only so toValue knows which boxed type to return.
     */
    private final T absoluteMinValue;
    private final double absMin, absMax;
    private double selectedMin, selectedMax;
    private final float density;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * null means no drag is under way, true the min thumb, false the max thumb.
     */
    private Boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        selectedMin = absMin;
        selectedMax = absMax;
        density = context.getResources().getDisplayMetrics().density;
        // 14 dp; at density 2 this is 28 px, and the same figure sets the label text size.
        thumbRadius = 14 * density;
        paint.setTextSize(14 * density);
        setFocusable(true);
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped into [absMin, selectedMax]. With bounds 0..100 and a max of 60, setting 80 gives
        // 60 and setting -5 gives 0. So to move a 0..60 range to 70..90, set the max first.
        selectedMin = Math.max(absMin, Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped into [selectedMin, absMax], the mirror of setSelectedMinValue.
        selectedMax = Math.min(absMax, Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /** A value in the type of the absolute bounds: whole numbers are rounded. */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Whole-number types are rounded half up, so 2.5 becomes 3 and 2.4 becomes 2.
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Short) return (T) Short.valueOf((short) Math.round(value));
        if (absoluteMinValue instanceof Byte) return (T) Byte.valueOf((byte) Math.round(value));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) value);
        // Double values, and any type not matched above, are returned as a Double.
        return (T) Double.valueOf(value);
    }

    /**
     * The track starts one thumb radius inside the padding, so a thumb at absMin is drawn fully
     * inside the view.
     */
    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    /**
     * With a 400 px view, no padding and a 28 px radius, left is 28 and the usable width is 344.
     */
    private float width() {
        return getWidth() - getPaddingRight() - thumbRadius - left();
    }

    /**
     * Continuing that example, bounds 0..100 put the value 50 at 28 + 0.5 × 344 = 200.
     */
    private float valueToX(double value) {
        return (float) (left() + (value - absMin) / (absMax - absMin) * width());
    }

    private double xToValue(float x) {
        // Before layout the width is 0 or less, so the ratio is 0 and the result is absMin. The
        // ratio is clamped to [0, 1], so dragging past either end pins at a bound; x = 400 in the
        // example gives 100.
        double ratio = width() <= 0 ? 0 : (x - left()) / width();
        return absMin + Math.max(0, Math.min(1, ratio)) * (absMax - absMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes 200 px when the parent sets no width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Leaves room for the thumb's diameter plus two text heights for the labels; at density 2
        // that is 56 + 56 = 112 px plus padding.
        int height = (int) (thumbRadius * 2 + paint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        // Under any given limit the height is capped at that limit, never stretched to fill it.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track's centre line sits one thumb radius plus half a text height above the bottom
        // padding.
        float y = getHeight() - getPaddingBottom() - thumbRadius - paint.getTextSize() / 2;
        float minX = valueToX(selectedMin), maxX = valueToX(selectedMax);

        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        // The grey full track is drawn first so the green selected part lies on top of it.
        canvas.drawLine(left(), y, left() + width(), y, paint);
        paint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        canvas.drawLine(minX, y, maxX, y, paint);

        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // The max thumb is drawn second, so where the two thumbs overlap the red one covers the
        // blue.
        canvas.drawCircle(minX, y, thumbRadius, paint);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        canvas.drawCircle(maxX, y, thumbRadius, paint);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels sit centred above each thumb and show the values after toValue's rounding.
        float textY = y - thumbRadius - paint.getTextSize() / 2;
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, textY, paint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled lets the touch go to other views.
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where both sit together, the side of the touch decides.
                float minDistance = Math.abs(x - valueToX(selectedMin));
                float maxDistance = Math.abs(x - valueToX(selectedMax));
                // Touches more than two radii from both thumbs are declined; returning false on
                // ACTION_DOWN means the view receives no more events of that gesture.
                if (Math.min(minDistance, maxDistance) > thumbRadius * 2) return false;
                // With both thumbs at x = 200, a touch at 190 takes the min thumb and a touch at
                // 210 the max, so each can then move outward.
                draggingMin = minDistance < maxDistance || (minDistance == maxDistance && x < valueToX(selectedMin));
                setPressed(true);
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves without a claimed ACTION_DOWN are ignored.
                if (draggingMin == null) return false;
                drag(x);
                return true;
            case MotionEvent.ACTION_UP:
                if (draggingMin == null) return false;
                // The last position is applied before the listener hears the final values.
                drag(x);
                draggingMin = null;
                setPressed(false);
                if (listener != null)
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                return true;
            // A cancel ends the drag without notifying, keeping whatever drag has already set.
            case MotionEvent.ACTION_CANCEL:
                draggingMin = null;
                setPressed(false);
                return true;
        }
        return false;
    }

    private void drag(float x) {
        double value = xToValue(x);
        // A thumb stops at the other one and never passes it, so the two can meet but never cross.
        if (draggingMin) selectedMin = Math.min(value, selectedMax);
        else selectedMax = Math.max(value, selectedMin);
        invalidate();
    }
}
