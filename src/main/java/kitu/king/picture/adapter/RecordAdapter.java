/*
 * Binds each RecordModel to an item_log row, copying its title, place, lunar date, time-of-day
 * text, person, time and content strings into matching text views one to one.
 */
package kitu.king.picture.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import kitu.king.picture.R;
import kitu.king.picture.entity.RecordModel;

public class RecordAdapter extends BaseQuickAdapter<RecordModel, BaseViewHolder> {

    public RecordAdapter() {
        super(R.layout.item_log);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecordModel item) {
        helper.setText(R.id.title, item.getTitle());
        helper.setText(R.id.place, item.getPlace());
        // The lunar date is shown after a fixed 农历 prefix added here rather than stored in the
        // model.
        helper.setText(R.id.dateLunar, "农历 " + item.getDateLunar());
        helper.setText(R.id.today, item.getTimeToday());
        helper.setText(R.id.man, item.getMan());
        helper.setText(R.id.time, item.getTime());
        helper.setText(R.id.content, item.getContent());
    }
}
