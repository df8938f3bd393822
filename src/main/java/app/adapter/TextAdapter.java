/*
 * Shows plain strings in rows and gives the row at selectedPosition a light grey background, with
 * every other row transparent; selection state comes from SelectableAdapter.
 */
package app.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

public class TextAdapter extends SelectableAdapter<String, BaseViewHolder> {

    public TextAdapter(List<String> data) {
        // selectedPosition keeps its default of 0, so the first row starts marked.
        super(LayoutRes.layoutTextItem, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView textView = helper.getView(IdRes.itemText);
        textView.setText(item);
        if (getItemPosition(item) == selectedPosition) {
            textView.setBackgroundColor(Color.parseColor("#EFEFEF"));
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

}
