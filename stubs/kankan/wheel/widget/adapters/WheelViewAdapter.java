/* Stand-in for the wheel widget library's adapter interface. */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The library's interface also has getEmptyItem and data set observer methods.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /** The view showing the item at index. */
    View getItem(int index, View convertView, ViewGroup parent);
}
