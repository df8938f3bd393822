/*
 * setItems builds the row as equal-width TextViews, and selectIndex recolours every child so that
 * only the chosen one is highlighted. selected starts at -1, so nothing is highlighted until
 * selectIndex runs. setItems keeps the old index but never applies its colour, so call selectIndex
 * again after setItems.
 */
package video.edit.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of choices, one of them selected; tapping another selects it and tells the listener.
 */
public class WheelView extends LinearLayout {
    public interface OnWheelItemSelectedListener {
        void onWheelItemSelected(int position);
    }

    private OnWheelItemSelectedListener listener;
    private int selected = -1;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            TextView item = new TextView(getContext());
            item.setText(items.get(i));
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 24, 0, 24);
            final int position = i;
            item.setOnClickListener(v -> {
                selectIndex(position);
                // The colours are updated before the listener runs; calling selectIndex directly
                // never notifies the listener.
                if (listener != null) listener.onWheelItemSelected(position);
            });
            // Width 0 with weight 1 splits the row evenly among the items.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void selectIndex(int position) {
        selected = position;
        // An index outside the children, such as -1, leaves every item grey.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == selected ? Color.parseColor("#5D5FEF") : Color.DKGRAY);
        }
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }
}
