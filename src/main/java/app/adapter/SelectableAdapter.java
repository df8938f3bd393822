/*
 * Adds single-item selection to BaseQuickAdapter by keeping one index, which subclasses compare
 * against in convert to style rows. setSelectedPosition moves it and rebinds both affected rows,
 * and getSelectedItem maps it back to an item.
 */
package app.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class SelectableAdapter<T, VH extends BaseViewHolder>
        extends BaseQuickAdapter<T, VH> {

    /**
     * Defaults to 0 as an int field; subclasses may set it in their constructors.
     */
    protected int selectedPosition;

    public SelectableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * Returns null for any index outside 0 to getDefItemCount() minus 1, for example every index
     * on an empty list.
     */
    public T getSelectedItem() {
        if (selectedPosition >= 0 && selectedPosition < getDefItemCount()) {
            return getItem(selectedPosition);
        }
        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns false and changes nothing when the index is unchanged or past the last item, for
     * example 5 on a 3-item list. Otherwise it stores the index, notifies both rows and returns
     * true.
     */
    public boolean setSelectedPosition(int selectedPosition) {
        if (this.selectedPosition == selectedPosition) {
            return false;
        }
        if (selectedPosition > getItemCount() - 1) {
            return false;
        }
        int oldSelectedPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(oldSelectedPosition);
        notifyItemChanged(selectedPosition);
        return true;
    }
}
