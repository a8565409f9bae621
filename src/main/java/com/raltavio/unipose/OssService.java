/*
 * Uploads local files to the bucket given at construction. asyncPutImage builds a put request from
 * the object key and file path and starts it on the OSS client. The completion callback only logs
 * the outcome, so a caller who needs to know when the upload ends waits on the returned task.
 */
package com.raltavio.unipose;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Puts files into one bucket; the outcome is logged and the caller gets the task to wait on.
 */
public class OssService {
    private final OSS oss;
    private final String bucket;

    public OssService(OSS oss, String bucket) {
        this.oss = oss;
        this.bucket = bucket;
    }

    /**
     * taskId only appears in the success log line.
     */
    public OSSAsyncTask<PutObjectResult> asyncPutImage(final String object, String localFile, String accessToken, final String taskId) {
        PutObjectRequest put = new PutObjectRequest(bucket, object, localFile);
        return oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("oss", "upload success " + object + " taskId " + taskId);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The client exception is logged when it is set, else the service exception.
                Log.e("oss", "upload failed " + object, clientException != null ? clientException : serviceException);
            }
        });
    }
}
