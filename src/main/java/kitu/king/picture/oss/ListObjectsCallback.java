/*
 * An OSS completion callback for list-objects requests whose success and failure handlers are both
 * empty, so every result and error passed to it is discarded.
 */
package kitu.king.picture.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;

class ListObjectsCallback implements OSSCompletedCallback<ListObjectsRequest,
        ListObjectsResult> {

    @Override
    public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
    }

    @Override
    public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
    }
}
