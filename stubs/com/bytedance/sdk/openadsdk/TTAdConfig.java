// Stand-in for the Pangle ad SDK (not served by any registry): it serves no ad; every load reports an error.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    String appId;
    String data;

    public static final class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }

        public Builder directDownloadNetworkType(int... types) { return this; }

        public Builder data(String data) { config.data = data; return this; }

        public Builder allowShowNotify(boolean allow) { return this; }

        public Builder debug(boolean debug) { return this; }

        public Builder supportMultiProcess(boolean support) { return this; }

        public TTAdConfig build() { return config; }
    }
}
