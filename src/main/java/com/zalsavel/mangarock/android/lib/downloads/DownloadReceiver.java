package com.zalsavel.mangarock.android.lib.downloads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells screens about download progress by a local broadcast of ACTION_REQUEST_STATUS, with the
 * chapter, task and page ids, the page URL, its status and the task's completed page count.
 */
public class DownloadReceiver {
    public static final String ACTION_REQUEST_STATUS = "com.zalsavel.mangarock.android.lib.downloads.ACTION_REQUEST_STATUS";

    public static void notifyRequestStatus(Context context, int chapterId, long taskId, long requestId, String url,
                                           int status, int completedRequests) {
        Intent intent = new Intent(ACTION_REQUEST_STATUS);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("task_id", taskId);
        intent.putExtra("request_id", requestId);
        intent.putExtra("url", url);
        intent.putExtra("status", status);
        intent.putExtra("completed", completedRequests);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
