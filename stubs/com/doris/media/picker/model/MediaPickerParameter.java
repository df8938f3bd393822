// Stand-in for the doris media picker (not served by any registry): what to pick.
package com.doris.media.picker.model;

import com.quexin.pickmedialib.PickerRequest;

public class MediaPickerParameter {
    public final PickerRequest request = new PickerRequest();

    public MediaPickerParameter video() {
        request.video();
        return this;
    }

    public MediaPickerParameter requestCode(int requestCode) {
        request.requestCode(requestCode);
        return this;
    }
}
