/* Stand-in for the wheel widget library's array adapter: each item is shown as centred text. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    protected final Context context;
    private final T[] items;
    private int textSize = 24;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /** Text size in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // An index outside the array throws here; the library's adapter returns null instead.
        view.setText(String.valueOf(items[index]));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(0xFF333333);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (textSize * context.getResources().getDisplayMetrics().density / 2);
        view.setPadding(0, pad, 0, pad);
        return view;
    }
}
