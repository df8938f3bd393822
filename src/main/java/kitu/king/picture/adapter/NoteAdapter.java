package kitu.king.picture.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

import kitu.king.picture.R;
import kitu.king.picture.entity.LogModel;

/**
 * 日志列表适配器
 */
public class NoteAdapter extends BaseQuickAdapter<LogModel, BaseViewHolder> {

    /**
     * These formats use the default locale, so the "E" weekday text follows the device language.
     * HH is 24-hour, so 2:05:09 PM shows as 14:05:09.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat weekFormat = new SimpleDateFormat("E");

    public NoteAdapter() {
        super(R.layout.item_note);
    }

    @Override
    protected void convert(BaseViewHolder helper, LogModel item) {
        // Image loading is tied to the adapter's context. R.mipmap.ic_empty shows until the picture loads.
        Glide.with(getContext())
                .load(item.getImg())
                .placeholder(R.mipmap.ic_empty)
                .into((ImageView) helper.getView(R.id.img));
        helper.setText(R.id.content, item.getContent());
        Date date = item.getDate();
        // The date, time and week views show the item's date, and are emptied when it has none.
        if (date != null) {
            helper.setText(R.id.date, dateFormat.format(date));
            helper.setText(R.id.time, timeFormat.format(date));
            helper.setText(R.id.week, weekFormat.format(date));
        } else {
            helper.setText(R.id.date, "");
            helper.setText(R.id.time, "");
            helper.setText(R.id.week, "");
        }
    }
}
