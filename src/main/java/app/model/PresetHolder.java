package app.model;

/**
 * getResponse returns null until response has been assigned.
 */
public class PresetHolder {

    private Config response;

    public Config getResponse() {
        return response;
    }

    public static class Config {


        public Step getData() {
            // Always fails with a NullPointerException.
            throw null;
        }

        public static class Step {
        }
    }
}
