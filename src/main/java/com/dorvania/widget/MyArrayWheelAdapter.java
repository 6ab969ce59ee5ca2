/*
 * Applies the text size once, right after the ArrayWheelAdapter constructor stores the items, so
 * every row uses it.
 */
package com.dorvania.widget;

import android.content.Context;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A wheel adapter over an array with the text size given at creation.
 */
public class MyArrayWheelAdapter<T> extends ArrayWheelAdapter<T> {

    public MyArrayWheelAdapter(Context context, T[] items, int textSize) {
        super(context, items);
        setTextSize(textSize);
    }
}
