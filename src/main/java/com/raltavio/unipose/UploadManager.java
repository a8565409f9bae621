/*
 * Uploads one local file to object storage as background work. Myapp.doUpload() enqueues this
 * worker with filePath, taskId and token. doWork() reads them and calls initOSS(), which builds a
 * client that gets temporary credentials from a token server and starts the upload. doWork() then
 * blocks on the result to choose between success and retry. getList() is a separate helper that
 * logs the account's buckets; doWork() does not call it.
 */
package com.raltavio.unipose;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ListBucketsRequest;
import com.alibaba.sdk.android.oss.model.ListBucketsResult;
import com.alibaba.sdk.android.oss.model.OSSBucketSummary;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.util.List;

public class UploadManager extends Worker {

    Context mContext;
    static OssService ossService;

    public UploadManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    /**
     * Builds a new client on every call and replaces the static ossService. Returns the started
     * upload, or null when the file does not exist and nothing is uploaded.
     */
    public static OSSAsyncTask<PutObjectResult> initOSS(Context mContext, String path,String accessToken,String taskId) {
        OSSLog.enableLog();
        // The endpoint and the credential server can both be overridden through JVM system
        // properties. The second argument is only the default.
        String endpoint = System.getProperty("oss.endpoint", "https://oss-cn-shanghai.aliyuncs.com");
        String Bucket = "prod-relax-assets";
        String serverURL = System.getProperty("oss.stsServer", "https://api.upload-service.example/portal/oss/stsToken");
        /*包含如何请求服务端及refresh token功能。*/
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(serverURL);


        // Values below are in milliseconds: 1000 * 120 is two minutes and 1000 * 300 is five
        // minutes. The client's own retries happen inside the SDK before any failure reaches
        // doWork(). There, Result.retry() reschedules the whole job.
        ClientConfiguration conf = new ClientConfiguration();
        //传输超时
        conf.setConnectionTimeout(1000 * 120); // 连接超时
        conf.setSocketTimeout(1000 * 300); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(5); // 失败后最大重试次数
        OSSClient oss = new OSSClient(mContext, endpoint, credentialProvider, conf);
        ossService = new OssService(oss, Bucket);

        // The object key combines the task id with the file's name. For example, taskId t1 and
        // path /sdcard/a.mp4 give exercise/t1_a.mp4.
        File file = new File(path);
        if(file.exists()){
            Log.e("oss", "file name = " +  file.getName());
            return ossService.asyncPutImage("exercise/" + taskId+"_"+file.getName(),  path,accessToken,taskId);
        }
        return null;
    }

    public static void getList(OSSClient oss) {


    ///List all buckets under this account

    ListBucketsRequest request = new ListBucketsRequest();

    // Asynchronous: getList() returns at once, and the callback runs later when the listing
    // finishes.
    oss.asyncListBuckets(request, new OSSCompletedCallback<ListBucketsRequest, ListBucketsResult>() {
        @Override
        public void onSuccess(ListBucketsRequest request, ListBucketsResult result) {
            List<OSSBucketSummary> buckets = result.getBuckets();

            for(int i = 0; i < buckets.size(); i++){
                OSSLog.logDebug("name: " + buckets.get(i).name + " location: "  + buckets.get(i).location);
            }
        }

        @Override
        public void onFailure(ListBucketsRequest request, ClientException clientException, ServiceException serviceException) {
            // Either exception may be null, depending on whether the failure happened locally or
            // was reported by the service, so each is checked before use.
            if (clientException != null) {
                // localized exception, like network exception
                clientException.printStackTrace();
            }
            if (serviceException != null) {
                // service exception
                Log.e("ErrorCode", serviceException.getErrorCode());
                Log.e("RequestId", serviceException.getRequestId());
                Log.e("HostId", serviceException.getHostId());
                Log.e("RawMessage", serviceException.getRawMessage());
            }
        }
    });
    }

    /**
     * Waits for the upload: a failed one is retried by WorkManager, and success is returned once
     * it is stored or when the file was missing. A missing filePath makes new File(null) throw.
     */
    @Override
    public Result doWork() {

        Log.e( "oss worker", "start doWork" );
        // These keys are written by Myapp.doUpload(). Any of them is null if the request was
        // enqueued without it.
        String filePath = getInputData().getString("filePath");
        String taskId = getInputData().getString("taskId");
        String token = getInputData().getString("token");
        Log.e( "oss worker", "start doWork path =========== "+filePath );
        OSSAsyncTask<PutObjectResult> upload = UploadManager.initOSS(mContext, filePath,token,taskId);
        try {
            // getResult() blocks this background worker thread until the upload ends. This lets
            // doWork() report how the upload finished instead of returning while it is still
            // running.
            if (upload != null) upload.getResult();
        } catch (ClientException | ServiceException e) {
            // Only the two SDK exceptions lead to a retry. Any other exception thrown here
            // propagates out of doWork().
            return Result.retry();
        }
        return Result.success();
    }

}
