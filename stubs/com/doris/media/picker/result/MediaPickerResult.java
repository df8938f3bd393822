// Stand-in for the doris media picker (not served by any registry): the picked files.
package com.doris.media.picker.result;

import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickResult;

import java.util.ArrayList;

public class MediaPickerResult {
    private final PickResult result;

    public MediaPickerResult(PickResult result) {
        this.result = result;
    }

    public boolean isPicker() {
        return result.isSuccess();
    }

    public int getRequestCode() {
        return result.getRequestCode();
    }

    public ArrayList<MediaModel> getData() {
        return result.getData();
    }
}
