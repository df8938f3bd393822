/*
 * Renders the media queued for transfer, each row with a thumbnail, a progress bar, a status line,
 * a size and an optional duration. The adapter is constructed with AppState.transmissionMedia as
 * its data. Each row's state is looked up in AppState.transmissionStatuses by the row's position,
 * so the two shared structures must stay aligned by index for a row to show its own state. A row
 * with no status entry is drawn as not started, with zero progress.
 */
package kitu.king.picture.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.MediaUtil;
import com.quexin.pickmedialib.SizeUtils;

import kitu.king.picture.R;
import kitu.king.picture.entity.TransmissionStatusModel;
import kitu.king.picture.transfer.AppState;

public class TransmissionAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public TransmissionAdapter() {
        super(R.layout.item_transmission_media, AppState.transmissionMedia);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 img = helper.getView(R.id.qiv2_item);
        Glide.with(getContext()).load(item.getPath()).into(img);

        ProgressBar pb = helper.getView(R.id.pb_item);
        // The bar's maximum is the item's size narrowed to int, and the progress values set below
        // are measured on the same scale.
        pb.setMax((int) item.getSize());

        TextView tvStatus = helper.getView(R.id.tv_item1);
        TextView tvProgress = helper.getView(R.id.tv_item2);
        // getItemPosition finds this item's index in the adapter data, and that index is the key
        // into the shared status store.
        TransmissionStatusModel statusModel = AppState.transmissionStatuses.get(getItemPosition(item));
        if (statusModel == null) {
            tvStatus.setText(R.string.transmission1);
            pb.setProgress(0);
            tvProgress.setText(R.string._0kb);
        } else {
            // SENDING and PROGRESS show the amount done so far, SUCCESS fills the bar to its
            // maximum and shows the full size, and any other type keeps the last progress under
            // the fourth status text.
            switch (statusModel.getType()) {
                case SENDING:
                case PROGRESS:
                    tvStatus.setText(R.string.transmission2);
                    pb.setProgress(statusModel.getProgress());
                    tvProgress.setText(SizeUtils.formatSize(statusModel.getProgress()));
                    break;
                case SUCCESS:
                    tvStatus.setText(R.string.transmission3);
                    pb.setProgress(pb.getMax());
                    tvProgress.setText(item.getSizeText());
                    break;
                default:
                    tvStatus.setText(R.string.transmission4);
                    pb.setProgress(statusModel.getProgress());
                    tvProgress.setText(SizeUtils.formatSize(statusModel.getProgress()));
                    break;
            }
        }
        helper.setText(R.id.tv_item3, item.getSizeText());
        TextView tvDuration = helper.getView(R.id.tv_item4);
        // Only type 2 items get a duration label. Others hide it explicitly, so a recycled row
        // cannot keep a duration left from an earlier item.
        if (item.getType() == 2) {
            tvDuration.setVisibility(View.VISIBLE);
            tvDuration.setText(MediaUtil.formatTime(item.getDuration()));
        } else {
            tvDuration.setVisibility(View.GONE);
        }
    }
}
