package app.model;

/**
 * getConfig returns null until config has been assigned.
 */
public class PresetHolder {

    private Config config;

    public Config getConfig() {
        return config;
    }

    public static class Config {


        public Step getStep() {
            // Always fails with a NullPointerException.
            throw null;
        }

        public static class Step {
        }
    }
}
