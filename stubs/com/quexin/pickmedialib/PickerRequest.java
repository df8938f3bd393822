// Stand-in for the pickmedialib picker (not served by any registry): what to pick and how many.
package com.quexin.pickmedialib;

public class PickerRequest {
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;

    int type = AUDIO;
    int count = 1;

    public void pickImage() {
        type = IMAGE;
    }

    public void video() {
        type = VIDEO;
    }

    public void pickAudio() {
        type = AUDIO;
    }

    public void count(int count) {
        this.count = count;
    }

    /** Columns of the picker's grid; the system picker lays itself out. */
    public void spanCount(int spanCount) {
    }
}
