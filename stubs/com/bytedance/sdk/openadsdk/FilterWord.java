// Stand-in for the Pangle ad SDK (not served by any registry): it serves no ad; every load reports an error.
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.List;

public class FilterWord {
    private final String name;
    private final List<FilterWord> options = new ArrayList<>();

    public FilterWord(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<FilterWord> getOptions() { return options; }

    public boolean hasSecondOptions() { return !options.isEmpty(); }
}
