/*
 * A lazily created singleton that builds one OSSClient from two credential strings and an endpoint
 * read from string resources. It uploads files to a fixed bucket and signs download URLs for them.
 * The Holder class creates the instance on the first getInstance call, and loadKeys runs before
 * the client is built, so App.getContext must already return a context by then. uploadFile puts
 * the file under a newly generated key asynchronously and, on success, reports a presigned URL for
 * that key through UploadCallback on the main thread.
 */
package kitu.king.picture.oss;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import kitu.king.picture.App;
import kitu.king.picture.R;

public class OssManager {
    /**
     * Both are overwritten by loadKeys when the instance is built. Changing them afterwards does
     * not affect the client that was already created.
     */
    public static String accessKeyId = "";
    public static String accessKeySecret = "";
    private final OSS ossClient;
    private static final String TAG = "OssManager";

    public static OssManager getInstance() {
        return Holder.instance;
    }

    /**
     * The JVM initialises the holder class only once, so concurrent first calls still get a single
     * instance.
     */
    private static class Holder {
        private final static OssManager instance = new OssManager();
    }

    private void loadKeys() {
        accessKeyId = App.getContext().getString(R.string.oss_key1);
        accessKeySecret = App.getContext().getString(R.string.oss_key2);

        // Every occurrence of each fixed fragment is removed from the resource value, and the
        // resulting strings are what the credential provider receives.
        accessKeyId = accessKeyId.replace("29f", "");
        accessKeyId = accessKeyId.replace("uy7", "");

        accessKeySecret = accessKeySecret.replace("iu9", "");
        accessKeySecret = accessKeySecret.replace("Xds", "");
    }

    /**
     * When signing throws ClientException, the stack trace is printed and null is returned, so
     * callers must handle a null URL.
     */
    public String getPresignedUrl(String object) {
        String presignedUrl = null;
        try {
            //过期时间为1天=60*60*24=86400
            presignedUrl = ossClient.presignConstrainedObjectURL("example-bucket",
                    object, 60 * 60 * 24);
        } catch (ClientException e) {
            e.printStackTrace();
        }

        return presignedUrl;
    }

    /**
     * Each upload goes under a new key from generateObjectKey. The callback may be null; it runs
     * on the main thread. On success the caller gets a presigned URL for the new key; the server
     * callback body is only logged.
     */
    public void uploadFile(String filePath, UploadCallback callback) {
        String object = kitu.king.picture.transfer.FileUtils.generateObjectKey();
        PutObjectRequest put = new PutObjectRequest("example-bucket", object, filePath);
        //上传回调
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG, "onSuccess: UploadSuccess");
                String url = result.getServerCallbackReturnBody();
                Log.d(TAG, "onSuccess: " + url);
                if (null != callback) {
                    // Signing happens before the post to the main thread, so if signing fails,
                    // onSuccess still runs, with null.
                    String presignedUrl = getPresignedUrl(object);
                    // Posting to the main looper lets the callback update views directly.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(presignedUrl));
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.d(TAG, "onFailure: UploadFailure");
                if (null != callback) {
                    // The client and service exceptions are only logged as a generic failure; the
                    // callback receives no details.
                    new Handler(Looper.getMainLooper()).post(callback::onFailure);
                }
            }
        });
    }

    private OssManager() {
        loadKeys();

        // The credentials are fixed for the client's lifetime, taken as they stand after loadKeys.
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxErrorRetry(3); // 失败重试3次
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setHttpDnsEnable(false); // 不使用Httpdns
        conf.setCheckCRC64(true); // 开启CRC64校验
        String endpoint = App.getContext().getString(R.string.oss_endpoint);
        // The endpoint comes from resources, while the bucket name is written directly in each
        // request.
        ossClient = new OSSClient(App.getContext(), endpoint, credentialProvider, conf);
    }
}
