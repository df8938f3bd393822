// Stand-in for the pickmedialib picker (not served by any registry): what to pick and how many.
package com.quexin.pickmedialib;

public class PickerRequest {
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;

    int type = AUDIO;
    int min = 1;
    int max = 1;
    int requestCode;

    public void pickImage() {
        type = IMAGE;
    }

    public void video() {
        type = VIDEO;
    }

    public void pickAudio() {
        type = AUDIO;
    }

    public void min(int min) {
        this.min = min;
    }

    public void max(int max) {
        this.max = max;
    }

    /** Handed back in the result, so one launcher can serve several tools. */
    public void requestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /** Columns of the picker's grid; the system picker lays itself out. */
    public void spanCount(int spanCount) {
    }
}
