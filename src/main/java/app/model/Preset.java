package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * getFlash_result returns the internal list, so changes made by callers alter this preset.
 */
public class Preset {

    @SerializedName("code")
    private int id;
    @SerializedName("message")
    private String name;

    private ArrayList<Option> flash_result;

    public int getId() {
        return id;
    }

    public ArrayList<Option> getFlash_result() {
        return flash_result;
    }

    public String getName() {
        return name;
    }

    public static class Option {

        private String text;

        public String getText() {
            return text;
        }
    }
}
