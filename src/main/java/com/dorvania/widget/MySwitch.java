/*
 * Adds no behaviour; both constructors pass straight to Switch, so it can be built in code or from
 * layout XML.
 */
package com.dorvania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off switch (setChecked/isChecked come from Switch).
 */
public class MySwitch extends Switch {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
