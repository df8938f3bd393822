// Stand-in for the doris media picker (not served by any registry): picks through the same system
// document picker as the pickmedialib stand-in.
package com.doris.media.picker.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.quexin.pickmedialib.PickMediaContract;

public class MediaPickerContract extends ActivityResultContract<MediaPickerParameter, MediaPickerResult> {
    private final PickMediaContract picker = new PickMediaContract();

    @Override
    public Intent createIntent(Context context, MediaPickerParameter parameter) {
        return picker.createIntent(context, parameter.request);
    }

    @Override
    public MediaPickerResult parseResult(int resultCode, Intent intent) {
        return new MediaPickerResult(picker.parseResult(resultCode, intent));
    }
}
