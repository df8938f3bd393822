// Stand-in for the Tencent speech SDK (not served by any registry): what a file recognition reads,
// inline data or a URL; the other settings are taken and have no effect here.
package com.tencent.cloud.qcloudasrsdk.filerecognize.param;

import f.j.a.a.a.g.b;

public class QCloudFileRecognitionParams {
    public byte[] data;
    public String url;
    public b sourceType;

    public static Object x() {
        return new QCloudFileRecognitionParams();
    }

    public void O(byte[] data) {
        this.data = data;
    }

    public void U(b sourceType) {
        this.sourceType = sourceType;
    }

    public void V(String url) {
        this.url = url;
    }

    public void Q(int filterDirty) {
    }

    public void R(int filterModal) {
    }

    public void N(int convertNumMode) {
    }

    public void S(String hotwordId) {
    }
}
