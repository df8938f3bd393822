// Stand-in for the Pangle ad SDK (not served by any registry): it serves no ad; every load reports an error.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType { LOAD, PRELOAD }
