/*
 * Maps time to x linearly, with the current time at the centre, so the width always covers the
 * mode's span. toX and toTime are inverses, and both drawing and touch handling use them. onDraw
 * paints a dark background, event bands in the lower half and ticks along the bottom. It then
 * draws either the cut range with its handles or the red centre line and time. A touch first
 * decides whether it drags the ruler or a handle, moves only after a few dp of travel, and reports
 * to a listener only on release.
 */
package com.dorvania.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A time ruler for playback. The visible span is the scale mode, centred on the current time;
 * recorded events are drawn as bands. Dragging the ruler moves the time, reported on release.
 * In cut mode a range with two handles is shown; a handle drag reports the range on release.
 * All times are epoch milliseconds.
 */
public class VideoSeekBar<T> extends View {
    public static final int TWENTY_SECOND_MODE = 0;
    public static final int ONE_MINUTE_MODE = 1;
    public static final int FIVE_MINUTE_MODE = 2;
    public static final int HOUR_MODE = 3;

    // per mode: visible span, minor tick step, labelled tick step
    private static final long[] SPANS = {20000L, 60000L, 300000L, 3600000L};
    /**
     * These arrays are indexed by the mode constants, so a mode outside 0..3 throws when drawing.
     * For example, ONE_MINUTE_MODE shows 60 s, with a tick every 5 s and a label every 15 s.
     */
    private static final long[] TICKS = {1000L, 5000L, 30000L, 300000L};
    private static final long[] LABELS = {5000L, 15000L, 60000L, 900000L};
    /**
     * Handle drags keep the cut at least one second long.
     */
    private static final long MIN_CUT_LENGTH = 1000L;

    /**
     * These say what the current gesture moves; the choice is made on ACTION_DOWN.
     */
    private static final int DRAG_RULER = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;

    public static class Event {
        public long startTime, endTime;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(VideoSeekBar seekBar, long progress);
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(VideoSeekBar seekBar, long minValue, long maxValue, boolean isStartChanged);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final float mDensity;
    private int mMode;
    private long mCurrent;
    private boolean mCutMode;
    private long mCutStart, mCutEnd;
    private ArrayList<Event> mEvents;
    private OnProgressChangeListener mProgressListener;
    private OnRangeSeekBarChangeListener mRangeListener;

    private int mDrag;
    private float mDownX;
    /**
     * Holds mCurrent at ACTION_DOWN. Ruler drags are computed from it and the total travel, not
     * step by step, so rounding does not build up.
     */
    private long mDownTime;
    /**
     * Set once the finger has travelled more than 4 dp. Until then nothing moves and a release
     * reports nothing, so a plain tap does not seek.
     */
    private boolean mMoved;

    public VideoSeekBar(GregorianCalendar start, int mode, Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mCurrent = start.getTimeInMillis();
        mMode = mode;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(dp(10));
    }

    public void setScaleMode(int mode) {
        mMode = mode;
        invalidate();
    }

    public boolean isCutMode() {
        return mCutMode;
    }

    /** Entering cut mode starts the range at the current time, a quarter of the span long. */
    public void setCutMode(boolean cutMode) {
        mCutMode = cutMode;
        if (cutMode) {
            mCutStart = mCurrent;
            // For example, in FIVE_MINUTE_MODE the range starts 75 s long (300000 / 4 ms).
            mCutEnd = mCurrent + SPANS[mMode] / 4;
        }
        invalidate();
    }

    public void setEvents(ArrayList<Event> events) {
        mEvents = events;
        invalidate();
    }

    public long getRealCutStartTime() {
        return mCutStart;
    }

    public long getRealCutRangeLength() {
        return mCutEnd - mCutStart;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mProgressListener = listener;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mRangeListener = listener;
    }

    private float dp(float v) {
        return v * mDensity;
    }

    private float toX(long time) {
        // For example, with width 720 in HOUR_MODE, 1 px is 5000 ms, so a time 60 s after mCurrent
        // sits 12 px right of centre.
        return getWidth() / 2f + (time - mCurrent) * (float) getWidth() / SPANS[mMode];
    }

    private long toTime(float x) {
        return mCurrent + (long) ((x - getWidth() / 2f) * SPANS[mMode] / getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it takes 320 dp; the height prefers 56 dp within the parent's
        // constraint.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) dp(320) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) dp(56), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(0x99000000);

        mPaint.setColor(0x8033B5E5);
        if (mEvents != null) {
            for (Event e : mEvents) {
                float l = toX(e.startTime), r = toX(e.endTime);
                if (r >= 0 && l <= w) {
                    canvas.drawRect(l, h / 2f, r, h, mPaint);
                }
            }
        }

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(dp(1));
        long tick = TICKS[mMode];
        long last = toTime(w);
        // Starts at the tick multiple at or before the left edge, because integer division floors
        // positive times. So the first tick may lie just off screen, and the ticks stay aligned as
        // the ruler pans.
        for (long t = toTime(0) / tick * tick; t <= last; t += tick) {
            float x = toX(t);
            // Labels fall on multiples of the label step counted from the epoch, for example every
            // whole 15 min in HOUR_MODE.
            boolean labelled = t % LABELS[mMode] == 0;
            canvas.drawLine(x, h, x, h - dp(labelled ? 14 : 7), mPaint);
            if (labelled) {
                canvas.drawText(mFormat.format(new Date(t)), x, h - dp(18), mPaint);
            }
        }

        if (mCutMode) {
            float l = toX(mCutStart), r = toX(mCutEnd);
            // The cut range is drawn over everything else, and its handles are the thick lines at
            // each edge.
            mPaint.setColor(0x60FFC000);
            canvas.drawRect(l, 0, r, h, mPaint);
            mPaint.setColor(0xFFFFC000);
            mPaint.setStrokeWidth(dp(4));
            canvas.drawLine(l, 0, l, h, mPaint);
            canvas.drawLine(r, 0, r, h, mPaint);
        } else {
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(dp(2));
            canvas.drawLine(w / 2f, 0, w / 2f, h, mPaint);
            canvas.drawText(mFormat.format(new Date(mCurrent)), w / 2f, dp(12), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownTime = mCurrent;
                mMoved = false;
                mDrag = DRAG_RULER;
                if (mCutMode) {
                    float ds = Math.abs(x - toX(mCutStart)), de = Math.abs(x - toX(mCutEnd));
                    // A press within 24 dp of a handle grabs the nearer handle, with ties going to
                    // the start; a press anywhere else drags the ruler.
                    if (Math.min(ds, de) < dp(24)) {
                        mDrag = ds <= de ? DRAG_START : DRAG_END;
                    }
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking over the gesture once it has started.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - mDownX) > dp(4)) {
                    mMoved = true;
                }
                // Ruler drags subtract the travel, converted to time, from mDownTime, so dragging
                // right goes back in time. On a 400 px view in FIVE_MINUTE_MODE, 100 px to the
                // right is 75 s earlier.
                if (mMoved) {
                    if (mDrag == DRAG_START) {
                        // Each handle is clamped against the other, so the start stays at least
                        // MIN_CUT_LENGTH before the end and the end at least that far after the
                        // start.
                        mCutStart = Math.min(toTime(x), mCutEnd - MIN_CUT_LENGTH);
                    } else if (mDrag == DRAG_END) {
                        mCutEnd = Math.max(toTime(x), mCutStart + MIN_CUT_LENGTH);
                    } else {
                        // in cut mode this only pans the ruler, so the handles can be reached
                        mCurrent = mDownTime - (long) ((x - mDownX) * SPANS[mMode] / getWidth());
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            // Cancel is handled like a release, so an interrupted drag still reports where it
            // stopped.
            case MotionEvent.ACTION_CANCEL:
                if (mMoved) {
                    // Handle drags report the range along with whether the start moved. Ruler
                    // drags report the time only outside cut mode, where panning is not just a way
                    // to reach the handles.
                    if (mDrag != DRAG_RULER) {
                        if (mRangeListener != null) {
                            mRangeListener.onRangeSeekBarValuesChanged(this, mCutStart, mCutEnd, mDrag == DRAG_START);
                        }
                    } else if (!mCutMode && mProgressListener != null) {
                        mProgressListener.onProgressChanged(this, mCurrent);
                    }
                }
                mMoved = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
