/*
 * Shows the ad SDK's dislike reasons as one flat list and reports the reason the user taps. The
 * constructor flattens the nested reasons from DislikeInfo so that only leaf options remain.
 * FilterWordAdapter serves that list to the list view looked up in onCreate. A tap closes the
 * dialog first and then passes the chosen FilterWord to the listener given to setListener. The
 * layout and the id of its list view are handed to the SDK base class through getLayoutId and
 * getTTDislikeListViewIds.
 */
package kitu.king.picture.advert;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.TTDislikeListView;

import java.util.ArrayList;
import java.util.List;

import kitu.king.picture.R;

/**
 * 穿山甲广告点击不喜欢的时候显示的dialog
 * 自定义实现 (需要实现抽象类TTDislikeDialogAbstract)
 */
public class DislikeDialog extends TTDislikeDialogAbstract {

    /** 不喜欢的原因信息 */
    final DislikeInfo dislikeInfo;

    /**
     * 平铺后的所有问题
     */
    final List<FilterWord> filterWords;

    /**
     * May stay null, in which case a tap only closes the dialog.
     */
    private FilterSelectListener listener;

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        this.dislikeInfo = dislikeInfo;
        // 穿山甲配置中，第一层的所有问题，多个问题
        this.filterWords = flatten(dislikeInfo.getFilterWords());
    }

    /**
     * 平铺所有问题
     */
    private List<FilterWord> flatten(List<FilterWord> filterWords) {

        // Depth-first walk in which an option with second-level options is replaced by its leaves,
        // in their order. For example, [A, B(B1, B2), C] becomes [A, B1, B2, C]. A null input
        // gives an empty list, so the result is never null.
        List<FilterWord> result = new ArrayList<>();
        if (filterWords != null) {
            for (FilterWord filterWord : filterWords) {
                // 判断这个问题下，是否还有更小问题
                if (filterWord.hasSecondOptions()) {
                    List<FilterWord> flatten = flatten(filterWord.getOptions());
                    result.addAll(flatten);
                } else {
                    result.add(filterWord);
                }
            }
        }
        return result;
    }

    /**
     * 选择一个问题后关闭窗口，并回调所选问题
     */
    private void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击之后，关闭窗口
        dismiss();

        // The chosen word is read back from the list's own adapter. If that lookup or the cast
        // throws, the listener is still called, with null.
        if (listener != null) {
            FilterWord filterWord = null;
            try {
                filterWord = (FilterWord) parent.getAdapter().getItem(position);
            } catch (Throwable ignored) {
            }
            listener.onSelect(filterWord);
        }
    }

    /**
     * 设置问题选择的回调
     */
    public void setListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    public interface FilterSelectListener {
        void onSelect(FilterWord filterWord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 穿山甲广告的问题列表
        TTDislikeListView listView = findViewById(R.id.lv_dislike_custom);
        listView.setAdapter(new FilterWordAdapter());
        // 监听问题的选择
        listView.setOnItemClickListener((parent, view, position, id) -> onFilterItemClick(parent, view, position, id));
    }

    @Override
    public int getLayoutId() {
        return R.layout.login_dialog_dislike;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        // 自定义布局中，用于显示第一层平铺不喜欢原因的listview
        return new int[]{R.id.lv_dislike_custom};
    }

    /**
     * Serves the flattened reasons by position, and each row's id is simply its position.
     */
    class FilterWordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterWord filterWord = (FilterWord) getItem(position);

            // A new TextView is built for every row rather than reusing convertView. Each row is
            // black, centred text with 40 px padding on every side, labelled with the reason's
            // name.
            TextView textView = new TextView(getContext());
            textView.setPadding(40, 40, 40, 40);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setText(filterWord.getName());

            return textView;
        }
    }
}
