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
        // The data list comes from AppState.transmissionMedia.
        super(R.layout.item_transmission_media, AppState.transmissionMedia);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 img = (QMUIRadiusImageView2) helper.getView(R.id.qiv2_item);
        Glide.with(getContext()).load(item.getPath()).into(img);

        ProgressBar pb = (ProgressBar) helper.getView(R.id.pb_item);
        // The long size is narrowed to int, so values above Integer.MAX_VALUE wrap. Progress
        // values must use the same unit as the size.
        pb.setMax((int) item.getSize());

        TextView tv1 = (TextView) helper.getView(R.id.tv_item1);
        TextView tv2 = (TextView) helper.getView(R.id.tv_item2);
        // The status is looked up by the item's current position. A null status means nothing has
        // been recorded for that position, which shows as zero progress.
        TransmissionStatusModel statusModel = AppState.transmissionStatuses.get(getItemPosition(item));
        if (statusModel == null) {
            tv1.setText(R.string.transmission1);
            pb.setProgress(0);
            tv2.setText(R.string._0kb);
        } else {
            switch (statusModel.getType()) {
                // SENDING and PROGRESS share one display: the bar and the text both show the
                // current progress.
                case SENDING:
                case PROGRESS:
                    tv1.setText(R.string.transmission2);
                    pb.setProgress(statusModel.getProgress());
                    tv2.setText(SizeUtils.formatSize(statusModel.getProgress()));
                    break;
                case SUCCESS:
                    tv1.setText(R.string.transmission3);
                    // On success the bar is filled to its max and the full size is shown.
                    pb.setProgress(pb.getMax());
                    tv2.setText(item.getSizeText());
                    break;
                // Every other status shows transmission4 text with the last recorded progress.
                default:
                    tv1.setText(R.string.transmission4);
                    pb.setProgress(statusModel.getProgress());
                    tv2.setText(SizeUtils.formatSize(statusModel.getProgress()));
                    break;
            }
        }
        helper.setText(R.id.tv_item3, item.getSizeText());
        TextView tv3 = (TextView) helper.getView(R.id.tv_item4);
        // Only items of type 2 show a duration. Hiding the label for other types matters because
        // holders are reused.
        if (item.getType() == 2) {
            tv3.setVisibility(View.VISIBLE);
            tv3.setText(MediaUtil.formatTime(item.getDuration()));
        } else {
            tv3.setVisibility(View.GONE);
        }
    }
}
