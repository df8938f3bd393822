package app.model;

/**
 * An output format or effect: its name, the file extension it writes, and extra ffmpeg arguments
 * (null for none).
 */
public class Format {
    private final String name;
    private final String suffix;
    private String params;

    public Format(String name) {
        this.name = name;
        this.suffix = name;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
