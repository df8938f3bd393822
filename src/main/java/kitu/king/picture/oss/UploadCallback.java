/*
 * Receives an upload's outcome: a URL string on success, or a bare failure signal with no details.
 */
package kitu.king.picture.oss;

public interface UploadCallback {
    void onSuccess(String url);
    void onFailure();
}
