// Stand-in for the gzuliyujiang wheel picker (not served by any registry): three wheels for hour,
// minute and second.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimeWheelLayout extends LinearLayout {
    private final NumberPicker hourWheel;
    private final NumberPicker minuteWheel;
    private final NumberPicker secondWheel;

    public TimeWheelLayout(Context context) {
        super(context);
        hourWheel = wheel(23);
        minuteWheel = wheel(59);
        secondWheel = wheel(59);
    }

    private NumberPicker wheel(int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /** Mode 0 shows hour and minute; any other mode shows the second wheel too. */
    public void setTimeMode(int mode) {
        secondWheel.setVisibility(mode == 0 ? GONE : VISIBLE);
    }

    public NumberPicker getHourWheelView() {
        return hourWheel;
    }

    public NumberPicker getMinuteWheelView() {
        return minuteWheel;
    }

    public NumberPicker getSecondWheelView() {
        return secondWheel;
    }
}
