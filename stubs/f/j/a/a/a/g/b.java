// Stand-in for the Tencent speech SDK (not served by any registry): where a file recognition's audio is.
package f.j.a.a.a.g;

public enum b {
    QCloudSourceTypeData, QCloudSourceTypeUrl
}
