/*
 * Keeps a flag that only setCurrentHour(24) sets. getCurrentHour reports 24 whenever the flag is
 * set and the picker reads 00:00.
 */
package com.dorvania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * A 24-hour TimePicker that also takes hour 24 (the end of a whole-day alarm). The picker cannot
 * show 24, so it shows 00:00 and answers 24 while the user leaves it at 00:00.
 */
public class CustomTimePicker extends TimePicker {
    private boolean mEndOfDay;

    public CustomTimePicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }

    @Override
    public void setCurrentHour(Integer currentHour) {
        // Any other value passed here clears the flag.
        mEndOfDay = currentHour != null && currentHour == 24;
        super.setCurrentHour(mEndOfDay ? 0 : currentHour);
    }

    @Override
    public Integer getCurrentHour() {
        Integer hour = super.getCurrentHour();
        // For example, after setting 24 and leaving the picker untouched, it reads 00:00 and this
        // returns 24. Moved to 23:30, it returns 23.
        if (mEndOfDay && hour == 0 && getCurrentMinute() == 0) {
            return 24;
        }
        return hour;
    }
}
