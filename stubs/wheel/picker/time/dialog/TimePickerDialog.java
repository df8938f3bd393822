// Stand-in for the wheel picker's time dialog (not served by any registry): the time wheels with a
// confirm button that hands the picked hour, minute and second to the listener.
package wheel.picker.time.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.widget.TimeWheelLayout;

public class TimePickerDialog extends Dialog {
    public interface OnTimePickedListener {
        void onTimePicked(int hour, int minute, int second);
    }

    private final TimeWheelLayout wheelLayout;
    private OnTimePickedListener listener;

    public TimePickerDialog(Activity activity) {
        super(activity);
        wheelLayout = new TimeWheelLayout(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(wheelLayout);
        Button confirm = new Button(activity);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onTimePicked(wheelLayout.getHourWheelView().getValue(),
                        wheelLayout.getMinuteWheelView().getValue(), wheelLayout.getSecondWheelView().getValue());
            }
        });
        content.addView(confirm);
        setContentView(content);
    }

    public TimeWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public void setOnTimePickedListener(OnTimePickedListener listener) {
        this.listener = listener;
    }
}
