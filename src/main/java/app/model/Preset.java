package app.model;

import java.util.ArrayList;

/**
 * getOptions returns the internal list, so changes made by callers alter this preset.
 */
public class Preset {

    private int id;
    private String name;

    private ArrayList<Option> options;

    public int getId() {
        return id;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }

    public static class Option {

        private String label;

        public String getLabel() {
            return label;
        }
    }
}
