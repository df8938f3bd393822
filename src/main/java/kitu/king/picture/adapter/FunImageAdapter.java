/*
 * Shows a list of drawable resource ids as images: each Integer item is a resource id that is set
 * on the img view of an item_fun row.
 */
package kitu.king.picture.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import kitu.king.picture.R;

/**
 * 图片资源列表适配器
 */
public class FunImageAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public FunImageAdapter(List<Integer> data) {
        super(R.layout.item_fun, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.img, item);
    }
}
