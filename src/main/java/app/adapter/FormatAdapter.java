/*
 * Binds Format items to single-text rows and highlights the row at selectedPosition, styling
 * exactly as ExtendedFormatAdapter does. The default list comes from AppUtils.getSimpleFormats,
 * which has no PCM entry, leaving MP3, WAV and AAC.
 */
package app.adapter;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.model.Format;
import app.util.AppUtils;

public class FormatAdapter extends SelectableAdapter<Format, BaseViewHolder> {

    public FormatAdapter(List<Format> data) {
        super(LayoutRes.layoutFormatItem, data);
        // Position 0 starts selected, so MP3 is highlighted with the default list.
        selectedPosition = 0;
    }

    public FormatAdapter() {
        this(AppUtils.getSimpleFormats());
    }

    @Override
    protected void convert(BaseViewHolder helper, Format item) {
        TextView textView = helper.getView(IdRes.itemText);
        textView.setText(item.getName());
        if (getItemPosition(item) == selectedPosition) {
            textView.setBackgroundResource(DrawableRes.bgSelected);
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorSecondary));
        } else {
            // Resetting the normal style here keeps a recycled view from showing a stale
            // highlight.
            textView.setBackgroundResource(DrawableRes.bgNormal);
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorPrimary));
        }

    }


}
