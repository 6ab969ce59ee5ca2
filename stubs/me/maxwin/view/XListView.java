/*
 * Stand-in for the pull-to-refresh list view library: a ListView with a header that grows while the
 * list, scrolled to its top, is pulled down. Released past the threshold it stays open, shows
 * "Refreshing..." and calls onRefresh until stopRefresh(). Views are built in code.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float PULL_RESISTANCE = 1.8f;

    private final TextView header;
    private final int threshold;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean refreshing;
    private String refreshTime;
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            stopRefresh();
        }
    }

    /** The app only turns loading more off, so this stand-in offers none. */
    public void setPullLoadEnable(boolean enable) {
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    /**
     * Does nothing in this stub; the library resets its load-more footer.
     */
    public void stopLoadMore() {
    }

    /** The time of the last refresh, shown in the header. */
    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    private int getHeaderHeight() {
        return header.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
        String state = refreshing ? "Refreshing..." : lp.height >= threshold ? "Release to refresh" : "Pull down to refresh";
        header.setText(refreshTime == null ? state : state + "\n" + refreshTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RESISTANCE));
                    setSelection(0);
                    return cancelList(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() >= threshold && listener != null) {
                        refreshing = true;
                        setHeaderHeight(threshold);
                        listener.onRefresh();
                    } else {
                        // The header snaps shut in this stub; the library animates it back with a
                        // scroller.
                        setHeaderHeight(0);
                    }
                    return cancelList(ev);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** A pull is no tap, scroll or long press of the list: the list's own gesture is cancelled. */
    private boolean cancelList(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }
}
