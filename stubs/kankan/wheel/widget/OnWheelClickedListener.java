/* Stand-in for the wheel widget library's item click listener. */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    /** Called when the item at itemIndex is tapped. */
    void onItemClicked(WheelView wheel, int itemIndex);
}
