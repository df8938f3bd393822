// Stand-in for the pickmedialib picker (not served by any registry): the picked files and their kind.
package com.quexin.pickmedialib;

import java.util.ArrayList;

public class PickResult {
    private final int type;
    private final int requestCode;
    private final ArrayList<MediaModel> data;

    PickResult(int type, int requestCode, ArrayList<MediaModel> data) {
        this.type = type;
        this.requestCode = requestCode;
        this.data = data;
    }

    public boolean isSuccess() {
        return !data.isEmpty();
    }

    /** PickerRequest.IMAGE, VIDEO or AUDIO. */
    public int getType() {
        return type;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getData() {
        return data;
    }
}
