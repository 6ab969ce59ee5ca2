/*
 * Stand-in for the wheel widget library's WheelView: a vertical strip that shows the visible items
 * around the current one, the current one on the foreground drawable. Dragging moves the current
 * item; tapping an item reports it to the clicking listeners (or selects it when there are none).
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
    private WheelViewAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private int foregroundResource;
    private int[] shadowColors = {0, 0, 0};
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final int touchSlop;
    private float downY, lastY;
    private boolean dragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** Drawable behind the current item. */
    public void setWheelForeground(int resource) {
        foregroundResource = resource;
        rebuild();
    }

    /** Colours of the top and bottom shadows, from the edge towards the middle. */
    public void setShadowColor(int start, int middle, int end) {
        shadowColors = new int[] {start, middle, end};
        invalidate();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        currentItem = 0;
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        rebuild();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Selects the item at index (limited to the items there are); there is no animation here. */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indexes are clamped in this stub; the library's non-cyclic wheel ignores
        // them and keeps the current item.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            currentItem = index;
            rebuild();
        }
    }

    private int firstShown() {
        return currentItem - visibleItems / 2;
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        for (int i = firstShown(); i < firstShown() + visibleItems; i++) {
            boolean exists = i >= 0 && i < count;
            // Places above the first and below the last item keep their room, empty.
            View item = adapter.getItem(exists ? i : 0, null, this);
            item.setVisibility(exists ? VISIBLE : INVISIBLE);
            if (i == currentItem && foregroundResource != 0) {
                item.setBackgroundResource(foregroundResource);
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                dragged = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.abs(y - downY) > touchSlop;
                int itemHeight = getHeight() / visibleItems;
                if (dragged && itemHeight > 0) {
                    // Moves in whole items with no fling or settling scroll, unlike the library,
                    // which scrolls smoothly.
                    int steps = (int) ((lastY - y) / itemHeight);
                    if (steps != 0) {
                        lastY -= steps * itemHeight;
                        setCurrentItem(currentItem + steps);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() == VISIBLE && y >= child.getTop() && y < child.getBottom()) {
                            itemClicked(firstShown() + i);
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }

    private void itemClicked(int index) {
        if (clickingListeners.isEmpty()) {
            // With no clicking listeners this stub selects the tapped item; the library only
            // notifies listeners.
            setCurrentItem(index);
        }
        for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
            listener.onItemClicked(this, index);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int shadowHeight = getHeight() / visibleItems;
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        top.setBounds(0, 0, getWidth(), shadowHeight);
        top.draw(canvas);
        GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
        bottom.setBounds(0, getHeight() - shadowHeight, getWidth(), getHeight());
        bottom.draw(canvas);
    }
}
