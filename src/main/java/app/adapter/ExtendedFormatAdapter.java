/*
 * Binds Format items to single-text rows and highlights the row at selectedPosition. With no list
 * given it uses the four formats from AppUtils.getBasicFormats. Selection changes go through
 * SelectableAdapter.setSelectedPosition, which rebinds the old and new rows so convert restyles
 * both.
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

public class ExtendedFormatAdapter extends SelectableAdapter<Format, BaseViewHolder> {

    public ExtendedFormatAdapter(List<Format> data) {
        super(LayoutRes.layoutFormatItem, data);
        // The first row starts selected; with an empty list getSelectedItem returns null instead.
        selectedPosition = 0;
    }

    public ExtendedFormatAdapter() {
        this(AppUtils.getBasicFormats());
    }

    @Override
    protected void convert(BaseViewHolder helper, Format item) {
        TextView textView = helper.getView(IdRes.itemText);
        textView.setText(item.getName());
        // Both branches set background and text color, so a recycled view never keeps the previous
        // row's styling.
        if (getItemPosition(item) == selectedPosition) {
            textView.setBackgroundResource(DrawableRes.bgSelected);
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorSecondary));
        } else {
            textView.setBackgroundResource(DrawableRes.bgNormal);
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.colorPrimary));
        }
    }


}
