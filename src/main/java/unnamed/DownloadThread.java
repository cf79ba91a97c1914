/*
 * Downloads the pages of one chapter task on a background thread; several DownloadThread instances
 * can share one RequestQueue and one DownloadTaskState. run calls runDownloadTask, which takes
 * page indices from the queue and, for each page not yet complete, issues an HTTP GET through
 * HttpService and streams the body into a ".temp" file. The file must then decode as an image; it
 * is rewritten as JPEG, synced and renamed to its final path, and the page row is saved. Failures
 * travel as numeric codes inside RequestException (one page) or TaskException (whole task). Each
 * thread records one attempt in DownloadTaskState when its loop ends; the first thread to see the
 * attempt count reach maxAttempts cleans up, writes the task and chapter rows, and asks
 * BackgroundService to update tasks.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.text.TextUtils;

import com.synebex.us.App;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

public class DownloadThread extends Thread {
    /**
     * Cleared by checkConnectivity; checkPaused repeats the connectivity check between chunks
     * while this is true.
     */
    private volatile boolean networkCheckPending;
    private final DownloadTask task;
    private final NetworkEnvironment networkEnvironment;
    /**
     * Used by writeChunk to account for space before each chunk is written.
     */
    private final DownloadStorage downloadStorage;
    /**
     * Per-page state for the page this thread is working on; runDownloadTask replaces it on every
     * loop pass, and the helpers read it through this field as well as through parameters.
     */
    private RequestState requestState ;
    /**
     * The ChapterPage currently being downloaded. Many helpers read its url, requestId and
     * noResume through this field, so it must be set before executeRequest runs.
     */
    private ChapterPage request;
    /**
     * Shared with the task's other threads; nextIndex hands each index to one caller and returns a
     * negative value once none are left.
     */
    private RequestQueue requestQueue;
    private int threadIndex;
    private final Context context;
    private String logTag = "DownloadThread";
    private Logger logger = CrashlyticsLogger.getInstance();
    /**
     * Shared by every thread of the same task and used as their lock; its attempt count decides
     * which thread performs the final cleanup.
     */
    DownloadTaskState taskState;


    public DownloadThread(Context context, NetworkEnvironment networkEnvironment, DownloadTask task, DownloadStorage downloadStorage,
                          RequestQueue requestQueue, int threadIndex, DownloadTaskState taskState) {
        this.context = context;
        this.networkEnvironment = networkEnvironment;
        this.task = task;
        this.downloadStorage = downloadStorage;
        this.requestQueue = requestQueue;
        this.threadIndex = threadIndex;
        // Gives each thread its own log tag, for example "DownloadThread#2-57" for thread index 2
        // of task 57.
        this.logTag += "#" + threadIndex + "-" + this.task.taskId;
        this.taskState = taskState;
    }

    /**
     * Runs the download loop and swallows any exception after logging it, so the finally block
     * always checks whether the whole task is over. The task is dequeued and BackgroundService is
     * started with ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS only when all attempts are counted and
     * both the cleanup and the database update have finished.
     */
    @Override
    public void run() {
        // Lowers the thread's scheduling priority so page downloads compete less with the UI
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            runDownloadTask();
        } catch (Exception e) {
            logger.warn(logTag, e.getMessage());
            logger.warn(logTag, "Exception with thread#" + threadIndex);
        } finally {
            if (taskState.isAllRequestsDone() && taskState.cleanupFinished.get() && taskState.dbUpdateFinished.get()) {
                logger.debug(logTag, "Dequeue-ing download task: " + task.taskId + ", chapter " + task.chapterTitle);
                try {
                    // A failure while dequeuing is only logged; the service update below still
                    // starts.
                    DownloadManager.getInstance().dequeueTask(task.chapterId, task.mangaId, task.taskId, task.status, task.priority);
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                    logger.warn("Exception when dequeuing the task#" + task.taskId + ", chapter " + task.chapterTitle);
                }
                Intent downloadService = new Intent(context, BackgroundService.class);
                downloadService.setAction(BackgroundService.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS);
                App.getAppContext().startService(downloadService);
            }
        }
    }

    /**
     * Writes a page's outcome to its database row and then copies the same values into the
     * ChapterPage. On a database failure it throws RequestException 491, and the ChapterPage keeps
     * its old values. Once the mirror succeeds it broadcasts the page status through
     * DownloadReceiver, together with the shared completed count.
     */
    private void saveRequestState(RequestState state, ChapterPage requestInfo) throws RequestException {
        ContentValues values = new ContentValues();
        values.put("status", state.status);
        values.put("errorMsg", state.errorMessage);
        values.put("retry_after", state.retryAfterSeconds);
        // numfailed is 0 unless the page was flagged service unavailable. When flagged, it is 1 if
        // some data had arrived, or else retryCount + 1; for example, a ChapterPage with
        // retryCount 2 gets 3.
        if (!state.serviceUnavailable) {
            values.put("numfailed", 0);
        } else if (state.hasReceivedData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", requestInfo.retryCount + 1);
        }
        values.put("current_bytes", state.downloadedBytes);
        values.put("total_bytes", state.totalBytes);

        try {
            DaoProvider.getInstance().getDownloadDao().updatePage(requestInfo.requestId, values);
        } catch (Exception e) {
            logger.warn(logTag, e.getMessage());
            logger.warn(logTag, "Exception while saving request state of request " + requestInfo.requestIndex);
            throw new RequestException(491, e.getMessage());
        }
        // Runs only after the row is written, so memory never runs ahead of the database.
        requestInfo.status = state.status;
        requestInfo.errorMessage = state.errorMessage;
        requestInfo.retryAfter = state.retryAfterSeconds;
        requestInfo.downloadedBytes = state.downloadedBytes;
        requestInfo.totalBytes = state.totalBytes;
        DownloadReceiver.notifyRequestStatus(context, task.chapterId, task.taskId, requestInfo.requestId, requestInfo.url, requestInfo.status, taskState.completedRequests);
        logger.debug(logTag, taskState.completedRequests + " requests completed");
    }

    /**
     * A null message is stored as an empty string so the errorMsg column and later logging never
     * see null.
     */
    private void setRequestError(RequestState state, int errorCode, String message) {
        state.status = errorCode;
        state.errorMessage = message == null ? "" : message;
    }

    /**
     * Called for pages that were already complete. It bumps failedRequests, and it bumps
     * completedRequests only when the page's status passes DownloadStatus.isSuccess.
     */
    private void countFailedRequest(ChapterPage requestInfo) {
        // The task's threads share the counts, so they change under the state's lock.
        synchronized (taskState) {
            taskState.failedRequests++;
            taskState.completedRequests += DownloadStatus.isSuccess(requestInfo.status) ? 1 : 0;
        }
    }

    /**
     * Turns a page-level status into a task-level abort. A stopped status keeps its own code, and
     * a waiting status becomes TaskException 492. Any other status returns normally so the caller
     * can give up on just this page.
     */
    private void checkRequestError(RequestState state) throws TaskException {
        if (DownloadStatus.isStopped(state.status)) {
            throw new TaskException(state.status, state.errorMessage);
        }
        if (DownloadStatus.isWaiting(state.status)) {
            throw new TaskException(492, state.errorMessage);
        }
    }

    /**
     * Downloads one page, retrying inside the loop only after a redirect. A TaskException, or any
     * other Throwable, leaves this method and ends the thread's page loop. On success the temp
     * file is synced and renamed, the shared completed count and the task's success count go up,
     * and progress is reported.
     */
    private void executeRequest(ChapterPage requestInfo) throws TaskException, Throwable {
        // Marks the page in progress in memory before the first attempt; runDownloadTask has
        // already set the RequestState to 491.
        requestInfo.status = 192;
        // 0: try again, 1: downloaded, 2: gave up on this request
        int outcome = 0;
        HttpGet request;
        while (outcome == 0) {
            if (requestInfo.retryCount == 0) {
                logger.verbose(logTag, "Initiating request " + this.request.requestIndex + " " + this.request.url + "of task " + task.taskId);
            } else {
                logger.verbose(logTag, "Retry-ing request " + this.request.requestIndex + " " + this.request.url + " of task " + task.taskId + " the " + requestInfo.retryCount + " times");
            }
            // Reset each pass so the finally below aborts only a request created in this pass.
            request = null;
            try {
                // Reads the URL from requestState, not from the ChapterPage, so a redirect target
                // stored by handleRedirect is used on the next pass.
                String url = requestState.url;
                request = createHttpGet(url);
                downloadResponse(requestState, request);
                // verifyImageFile may itself throw RequestException 404 for a tiny image; the
                // RequestException catch below handles that case.
                boolean succeed = verifyImageFile(requestState.tempPath);
                if (!succeed) {
                    logger.warn(logTag, "Failed to decode image mUrl=" +requestState.url);
                    setRequestError(requestState, 600, "Failed to decode image");
                    // If the decode error status counts as stopped or waiting, this throws
                    // TaskException and the whole task aborts; otherwise only this page is
                    // abandoned.
                    checkRequestError(requestState);
                    outcome = 2;
                } else {
                    outcome = 1;
                }
            } catch (RedirectException e) {
                logger.debug(logTag, "Request " + requestInfo.requestIndex + " needs to be retried");
            } catch (RequestException e) {
                // Copies the exception's code into the page state, which saveRequestState later
                // persists.
                setRequestError(requestState, e.getErrorCode(), e.getMessage());
                String msg = "Aborting request " + requestInfo.requestIndex + ": " + requestState.errorMessage;
                logger.warn(logTag, msg);
                checkRequestError(requestState);
                outcome = 2;
            } finally {
                // Releases the HttpGet's connection on every path, including redirects and
                // exceptions.
                if (request != null) {
                    request.abort();
                }
            }
        }
        if (outcome == 1) {
            finishDownloadFile(requestState);
            // The page's final success status. cleanupFailedFile in the caller's finally tests it
            // with DownloadStatus.isSuccess before deciding whether to delete files.
            requestState.status = 200;
            // The read and write happen inside one block on taskState. The synchronized setter
            // alone would not stop two threads from reading the same old count and losing an
            // increment.
            synchronized (taskState) {
                taskState.setCompletedRequests(taskState.completedRequests  + 1);
            }
            updateSuccessCount();
            notifyTaskProgress();
        }
    }

    /**
     * Bumps the task's success count and writes it to the num_requests_success column of the
     * task's row. A database failure propagates as an Exception.
     */
    private void updateSuccessCount() throws Exception {
        task.successCount ++ ;
        ContentValues values = new ContentValues();
        values.put("num_requests_success", task.successCount);
        DaoProvider.getInstance().getDownloadDao().updateAll(values, new Long[]{task.taskId});
    }

    /**
     * Handles a page that is already complete without a network request: it counts the page,
     * releases its queue slot and reports progress. It does not call saveRequestState.
     */
    private void skipCompletedRequest(int requestIndex, ChapterPage requestInfo) throws RequestException {
        logger.debug(logTag, "Request number " + requestIndex + " already done");
        countFailedRequest(requestInfo);
        requestQueue.markDone(requestIndex);
        notifyTaskProgress();
    }

    /**
     * Main per-thread loop, run while a partial wake lock keeps the CPU awake. Every exit adds
     * exactly one attempt to the shared state, through updateFinalStatus on a normal end or
     * through setErrorStatus in a catch. That count is what cleanupTask and finishTaskUpdate test.
     */
    private void runDownloadTask() throws TaskException, Exception{
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakeLock.acquire();

            // Status 189 is also what updateFinalStatus assigns when URLs need reloading; here it
            // only selects the log line.
            if (task.status == 189) {
                logger.info(logTag, "Reloading task " + task.taskId + ", chapter " + task.chapterTitle);
            } else if (task.retryCount > 0) {
                logger.info(logTag, "Retry-ing task " + task.taskId + ", chapter " + task.chapterTitle + " the " + task.retryCount + " times");
            } else {
                logger.info(logTag, "Initiating download for task " + task.taskId + ", chapter " + task.chapterTitle);
            }
            // The loop ends when the queue is empty (negative index) or when isStopRequested() is
            // true, which is task status 1, 2 or 3.
            while (true) {
                // Several threads pull from the same queue, so each index is handled by one thread
                // only.
                int reqIndex = requestQueue.nextIndex();
                if (reqIndex < 0 || taskState.isStopRequested()) {
                    break;
                }
                ChapterPage requestInfo = task.getPages().get(reqIndex);
                // Fresh per-page state copies the page's URL, paths, byte counts and status;
                // redirect counts and the service-unavailable flag start from zero for each page.
                requestState = new RequestState(task, requestInfo);
                request = requestInfo;
                if (requestInfo.isComplete()) {
                    skipCompletedRequest(reqIndex, requestInfo);
                    continue;
                }
                // Preset so that, if executeRequest throws before setting a status, the finally
                // below saves 491 and cleanupFailedFile treats the page as failed.
                requestState.status = 491;
                try {
                    executeRequest(requestInfo);
                } finally {
                    logger.debug(logTag, "Request number " + requestInfo.requestIndex + "of task " + task.taskId + " completed");
                    // Must run before saveRequestState: it closes the stream and may point
                    // tempPath at finalPath.
                    cleanupFailedFile(requestState);
                    saveRequestState(requestState, requestInfo);
                    // Folds this page's Retry-After value into the task-wide minimum and maximum.
                    taskState.recordRetryAfter(requestState);
                    requestQueue.markDone(reqIndex);
                }
            }
            // Reached only when the queue is empty or a stop was requested; it picks the task's
            // final code from how many pages completed.
            taskState.updateFinalStatus();
        } catch (TaskException e) {
            String errorMsg = "Aborting download task " + task.taskId + " " + task.chapterTitle + ": "
                    + (e.getMessage() != null ? e.getMessage() : "");
            logger.warn(logTag, errorMsg);
            if (DownloadUserAgent.logEnabled) {
                logger.debug(logTag, errorMsg);
            }
            // If a pause or cancel is pending, setErrorStatus replaces this code with the code for
            // that stop.
            taskState.setErrorStatus(e.getErrorCode(), e.getMessage());
        } catch (Throwable e) {
            String errorMsg = "Exception for request number " + request.requestIndex + ": "
                    + (e.getMessage() != null ? e.getMessage() : "");
            logger.debug(logTag, errorMsg);
            // Anything other than a TaskException, including a RequestException thrown by
            // saveRequestState, ends the task attempt with 491.
            taskState.setErrorStatus(491, e.getMessage());
        } finally {
            // Cleanup runs in finally, so an aborted thread can still be the one that cleans up.
            // finishTaskUpdate is skipped if cleanupTask throws, but the wake lock is still released.
            try {
                cleanupTask();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
        // Runs only when the whole try block, including cleanupTask, finished without throwing; a
        // failure in cleanupTask skips the chapter update for this thread.
        finishTaskUpdate();
    }

    /**
     * The compareAndSet lets exactly one thread run cleanup once every attempt is counted. If
     * updateTaskState throws, cleanupFinished stays false, so finishTaskUpdate and the dequeue in
     * run are skipped.
     */
    private void cleanupTask() throws TaskException{
        if (taskState.isAllRequestsDone() && taskState.cleanupStarted.compareAndSet(false, true)) {
            logger.info(logTag, "Cleanup task");
            cleanupAfterError(taskState);
            // Argument order matters: the state's errorCode becomes task.status, the task keeps
            // its own errorCode, and the state's status goes into task.progress.
            updateTaskState(taskState.errorCode, taskState.cancelRequested, task.errorCode, taskState.statusMessage, taskState.status);
            taskState.cleanupFinished.set(true);
        }
    }


    /**
     * Second one-time step after cleanup, guarded by its own compareAndSet. The chapter row gets
     * the page list and success flag only when the final code counts as finished; dbUpdateFinished
     * is set either way unless the chapter update throws.
     */
    private void finishTaskUpdate() throws Exception {
        if (taskState.isAllRequestsDone() && taskState.cleanupFinished.get() && taskState.dbUpdateStarted.compareAndSet(false, true)) {
            if (DownloadStatus.isFinished(taskState.errorCode)) {
                DaoProvider.getInstance().getChapterDao().updateChapter(task.mangaId,
                        task.chapterId, task.chapterNumber, task.getPages(), task.succeeded);
            }
            taskState.dbUpdateFinished.set(true);
            logger.debug(logTag,"update DB done.");
        }
    }

    /**
     * Performs one HTTP exchange for a page: sets up paths and headers, checks the network, checks
     * the status code, opens the temp file and streams the body. When downloadedBytes already
     * equals totalBytes, no request is sent.
     */
    private void downloadResponse(RequestState request, HttpGet getRequest) throws TaskException, Throwable {
        ResponseHeaders responseHeaders = new ResponseHeaders();
        // The 4096-byte buffer is reused for every chunk of this response.
        byte[] data = new byte[4096];
        setupDestinationFile(request, responseHeaders);
        addRequestHeaders(request, getRequest);
        if (request.downloadedBytes == request.totalBytes) {
            logger.debug(logTag,"Skipping initiating request for download " + this.request.requestIndex + "; already completed");
        } else {
            // Throws RequestException 195 or 196 before any request is sent when the network state
            // is not 1.
            checkConnectivity();
            HttpResponse2 response = executeHttpRequest(request, getRequest);
            // May throw RedirectException or RequestException; in that case no file is opened and
            // no body is read.
            handleResponseCode(request, responseHeaders, response);
            if (DownloadUserAgent.logEnabled) {
                logger.verbose(logTag,"received response for request " + this.request.url);
            }
            prepareDestinationFile(request, responseHeaders, response);
            // Ends only at end of stream or by exception; a pause detected between chunks throws
            // TaskException from checkPaused.
            readResponseBody(request, responseHeaders, data, response.getContentStream());
        }
    }

    /**
     * Network state 1 returns normally; every other state throws. States 3 and 4 give code 196 and
     * set the task's network-waiting flag to true and false respectively; any other state gives
     * 195. The message comes from task.describeNetworkState.
     */
    private void checkConnectivity() throws RequestException {
        // Clearing the flag first means a later checkPaused repeats this check only if the flag is
        // raised again.
        this.networkCheckPending = false;
        int connectivityError = 0;
        int networkState = task.getNetworkState();
        switch (networkState) {
            case 1:
                return;
            case 3:
                connectivityError = 196;
                task.setNetworkWaiting(true);
                break;
            case 4:
                connectivityError = 196;
                task.setNetworkWaiting(false);
                break;
            default:
                connectivityError = 195;
                break;
        }

        throw new RequestException(connectivityError, task.describeNetworkState(networkState));
    }

    /**
     * Reads the body chunk by chunk. Each chunk is written, added to downloadedBytes and followed
     * by a pause and network check. A read result of -1 saves the final byte count and returns.
     */
    private void readResponseBody(RequestState request, ResponseHeaders responseHeaders, byte[] data, InputStream stream) throws RedirectException, CodedException {
        while (true) {
            int bytesRead = readChunk(request, responseHeaders, data, stream);
            if (bytesRead != -1) {
                request.hasReceivedData = true;
                writeChunk(request, data, bytesRead);
                request.downloadedBytes += bytesRead;
                prepareResponse(taskState, request, responseHeaders);
                if (DownloadUserAgent.verboseLogEnabled) {
                    logger.verbose(logTag,"downloaded " + request.downloadedBytes + " for " + this.request.url);
                }
                // Checked after each chunk, so a pause or cancel stops the transfer within one
                // 4096-byte read.
                checkPaused(request);
            } else {
                // At end of stream the byte count is persisted; with no Content-Length,
                // total_bytes is set to the same value.
                updateProgressInDb(request, responseHeaders);
                return;
            }
        }
    }

    private void prepareResponse(DownloadTaskState task) {}

    private void notifyTaskProgress() {
        DownloadManager.getInstance().updateCompletedRequests(task.taskId, taskState.completedRequests);
    }

    private void prepareResponse(DownloadTaskState task, RequestState request, ResponseHeaders responseHeaders) throws RequestException {}

    /**
     * Appends one chunk to the temp file, opening an append stream on demand. Storage space is
     * checked for the chunk's size before writing. When storageType is 0 the stream is closed
     * after every chunk, so the next chunk reopens the file in append mode.
     */
    private void writeChunk(RequestState state, byte[] data, int bytesRead) throws CodedException {
        try {
            if (state.outputStream == null) {
                state.outputStream = new FileOutputStream(state.tempPath, true);
            }
            downloadStorage.checkSpace(task.storageType, task.storagePath, bytesRead);
            state.outputStream.write(data, 0, bytesRead);
        } catch (IOException e) {
            // When the stream was open, checkSpace is called again with the negative byte count;
            // either path ends in RequestException 492.
            if (state.outputStream != null) {
                try {
                    downloadStorage.checkSpace(task.storageType, task.storagePath, -bytesRead);
                } catch (StorageException ex) {
                    throw new RequestException(492, e.getMessage());
                }
            }
            e.printStackTrace();
            throw new RequestException(492, e.getMessage());
        } finally {
            if (task.storageType == 0) {
                closeOutputStream(state);
            }
        }
    }

    /**
     * Saves the byte count at end of stream. Without a Content-Length, the downloaded size is also
     * taken as the total; for example, a chunked body of 52000 bytes stores 52000 in both columns.
     * A database failure becomes ApiException 491.
     */
    private void updateProgressInDb(RequestState state, ResponseHeaders responseHeaders) throws ApiException {
        ContentValues values = new ContentValues();
        values.put("current_bytes", state.downloadedBytes);
        if (responseHeaders.contentLength == null) {
            values.put("total_bytes", state.downloadedBytes);
        }
        try {
            DaoProvider.getInstance().getDownloadDao().updatePage(request.requestId, values);
        } catch (Exception e) {
            logger.warn(logTag, e.getMessage());
            logger.warn("Exception handle end of stream, update request to DB");
            throw new ApiException(491, e.getMessage());
        }
    }

    /**
     * Only a page that got a temp path is synced and renamed; otherwise the file is left as it is.
     */
    private void finishDownloadFile(RequestState state) throws RequestException {
        if (state.tempPath != null) {
            syncAndRenameFile(state);
        }
    }

    /**
     * Always closes the page's stream. For a status that is not a success, it deletes the temp
     * file; if a final path is known, tempPath is pointed at it and one zero byte is appended
     * there, which creates the file if it is absent. Errors on that file are only logged.
     */
    private void cleanupFailedFile(RequestState request) {
        closeOutputStream(request);
        if (!DownloadStatus.isSuccess(request.status)) {
            logger.debug(logTag, "cleanup failed request for " + this.request.requestIndex
                    + " " + request.tempPath + ", status: " + request.status);
            if (request.tempPath != null) {
                new File(request.tempPath).delete();
            }
            if (request.finalPath != null) {
                request.tempPath = request.finalPath;
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(request.tempPath, true);
                    fs.write(0);
                }
                catch (FileNotFoundException e) {
                    logger.warn(logTag, "file " + request.tempPath + " not found: " + e);
                }
                catch (IOException e) {
                    logger.warn(logTag, "IOException trying to write " + request.tempPath + ": " + e);
                }
                finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        }
                        catch (IOException e) {
                            logger.warn(logTag, "IOException while closing file: " + request.tempPath + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Flushes the temp file to disk with fsync, closes it, renames it to finalPath and records
     * finalPath as tempPath. When the file cannot be opened, fs stays null and neither the rename
     * nor the path update happens; sync errors are logged and the rename still follows.
     */
    private void syncAndRenameFile(RequestState request) {
        FileOutputStream fs = null;
        try{
            fs = new FileOutputStream(request.tempPath, true);
            fs.getFD().sync();
        } catch (FileNotFoundException e) {
            logger.warn(logTag, "file " + request.tempPath + " not found: " + e);
        } catch (SyncFailedException e) {
            logger.warn(logTag, "file " + request.tempPath + " sync failed: " + e);
        } catch (IOException e) {
            logger.warn(logTag, "IOException trying to sync " + request.tempPath + ": " + e);
        } catch (RuntimeException e) {
            logger.debug(logTag, "exception while syncing file: ");
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                    new File(request.tempPath).renameTo(new File(request.finalPath));
                    request.tempPath = request.finalPath;
                } catch (IOException e) {
                    logger.debug(logTag, "IOException while closing synced file: ");
                } catch (RuntimeException e) {
                    logger.debug(logTag, "exception while closing file: ");
                }
            }
        }
    }

    // Checks that the file decodes as an image and rewrites it in place as JPEG.
    private boolean verifyImageFile(String path) throws RequestException {
        // Opening in append mode and syncing leaves the content untouched but forces written bytes
        // to disk before decoding; any failure here returns false.
        try{
            FileOutputStream fs = new FileOutputStream(path, true);
            fs.getFD().sync();
            fs.close();
        } catch (Exception e) {
            logger.error(logTag, e.getMessage(), e);
            e.printStackTrace();
            return false;
        }
        // ARGB_8888 asks the decoder for full 32-bit pixels before the image is recompressed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A null result means the data did not decode as an image, and the method falls through to
        // return false.
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source != null) {
            int totalPixels = source.getWidth() * source.getHeight();
            // Under 100 pixels is rejected: 9x10 gives 90 and throws RequestException 404, while
            // 10x10 gives 100 and passes.
            if (totalPixels < 100) {
                throw new RequestException(404, "The source returned a tiny image. Considered 404 error!");
            } else {
                try {
                    File tempFile = new File(path);
                    tempFile.createNewFile();
                    // Opening without append truncates the downloaded file, so the JPEG replaces
                    // the original bytes at the same path.
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    BufferedOutputStream os = new BufferedOutputStream(fos, 8192);
                    // Recompresses at JPEG quality 80 through an 8192-byte buffer.
                    source.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.flush();
                    os.close();
                    fos.close();
                    source.recycle();
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {}

            }
        }
        return false;
    }

    /**
     * Closing errors are only logged. The field is nulled after a successful close so later
     * writers open a new stream.
     */
    private void closeOutputStream(RequestState state) {
        try {
            if (state.outputStream != null) {
                state.outputStream.close();
                state.outputStream = null;
            }
        } catch (IOException ex) {
            if (DownloadUserAgent.logEnabled) {
                logger.verbose(logTag, "exception when closing the file after download : " + ex);
            }
        }
    }

    /**
     * Converts a pending pause, cancel or stop into TaskException with the mapped code, and sets
     * the page status to 193 first. Otherwise it repeats the connectivity check only when
     * networkCheckPending is set.
     */
    private void checkPaused(RequestState request) throws RequestException, TaskException {
        if (taskState.isStopRequested()) {
            request.status = 193;
            throw new TaskException(taskState.statusToError(taskState.getStatus()), "download paused or canceled");
        }
        if (this.networkCheckPending) {
            checkConnectivity();
        }
    }
    /**
     * Returns the stream's read count, with -1 at end of stream. On an IOException the bytes
     * received so far are saved to the page row before a RequestException is thrown, so progress
     * survives the failure.
     */
    private int readChunk(RequestState request, ResponseHeaders responseHeaders, byte[] data, InputStream stream) throws RequestException {
        try {
            return stream.read(data);
        } catch (IOException e) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", request.downloadedBytes);
            try {
                DaoProvider.getInstance().getDownloadDao().updatePage(this.request.requestId, values);
            } catch (Exception e2) {
                logger.warn(logTag, e2.getMessage());
                logger.warn(logTag, "Exception while read from response, updating request to DB");
                throw new RequestException(491, e2.getMessage());

            }
            // When canResume holds the code is 194; otherwise computeRetryErrorCode chooses it
            // from the network state and retry count.
            if (canResume(request)) {
                throw new RequestException(194, "while reading response: " + e.toString() + ", can't resume interrupted download with no ETag", e);
            }
            throw new RequestException(computeRetryErrorCode(request), "while reading response: " + e.toString(), e);
        }
    }

    /**
     * True only when some bytes have arrived, the page does not forbid resuming, and no ETag was
     * received.
     */
    private boolean canResume(RequestState request) {
        return request.downloadedBytes > 0 && !this.request.noResume && request.etag == null;
    }

    /**
     * For a fresh download (not continuing), reads the response headers, builds the final path,
     * names the temp file finalPath plus ".temp", and opens it for writing from scratch. It then
     * records the paths and headers in the database and checks the network once more. A
     * path-building error becomes a TaskException, which aborts the whole task, not just this
     * page.
     */
    private void prepareDestinationFile(RequestState state, ResponseHeaders responseHeaders, HttpResponse2 response) throws RequestException, TaskException {
        if (!state.continuingDownload) {
            parseResponseHeaders(state, responseHeaders, response);
            try {
                // The Content-Length header, when present, is passed as the expected size; without
                // it 0 is passed.
                state.finalPath = DownloadInfo.buildDestinationPath(context,
                request.url, request.fileName, state.mimeType, task.storagePath,
                        responseHeaders.contentLength != null ? Long.parseLong(responseHeaders.contentLength) : 0L, true);
                state.tempPath = state.finalPath + ".temp";
            } catch(CodedException e) {
                throw new TaskException(e.getErrorCode(), e.getMessage());
            }
            try {
                // Opening without append discards any earlier contents of the temp file.
                state.outputStream = new FileOutputStream(state.tempPath);
            } catch (FileNotFoundException e) {
                throw new RequestException(492, "while opening destination file: " + e.toString(), e);
            }
            if (DownloadUserAgent.logEnabled) {
                logger.verbose(logTag, "writing " + request.url + " to " + state.tempPath);
            }
            updateHeadersInDb(state, responseHeaders);
            checkConnectivity();
        }
    }

    /**
     * Writes the temp path, the page's total bytes, and the ETag and MIME type only when known, so
     * a null never overwrites a stored value. A database failure becomes RequestException 491.
     */
    private void updateHeadersInDb(RequestState state, ResponseHeaders responseHeaders) throws RequestException {
        ContentValues values = new ContentValues();
        values.put("file_name", state.tempPath);
        if (state.etag != null) {
            values.put("etag", state.etag);
        }
        if (state.mimeType != null) {
            values.put("mimetype", state.mimeType);
        }
        values.put("total_bytes", request.totalBytes);
        try {
            DaoProvider.getInstance().getDownloadDao().updatePage(request.requestId, values);
        } catch (Exception e) {
            logger.warn(logTag, e.getMessage());
            logger.warn("Exception while update DB from headers, updating request to DB");
            throw new RequestException(491, e.getMessage());
        }
    }

    /**
     * Copies the headers this class uses into the response holder and page state. A MIME type
     * already known for the page is kept. Content-Length is honoured only when there is no
     * Transfer-Encoding header, and then it also sets the task's total size.
     */
    private void parseResponseHeaders(RequestState state, ResponseHeaders responseHeaders, HttpResponse2 response) throws RequestException {
        String header = response.getHeader("Content-Disposition");
        if (header != null) {
            responseHeaders.contentDisposition = header;
        }
        String header2 = response.getHeader("Content-Location");
        if (header2 != null) {
            responseHeaders.contentLocation = header2;
        }
        // The page's stored MIME type wins over the server's Content-Type.
        if (state.mimeType == null) {
            header = response.getHeader("Content-Type");
            if (header != null) {
                state.mimeType = header;
            }
        }
        header = response.getHeader("ETag");
        if (header != null) {
            state.etag = header;
        }
        String transferEncoding = response.getHeader("Transfer-Encoding");
        if (transferEncoding == null) {
            header2 = response.getHeader("Content-Length");
            if (header2 != null) {
                responseHeaders.contentLength = header2;
                // Long.parseLong throws NumberFormatException on a non-numeric Content-Length, and
                // nothing in this method catches it.
                state.totalBytes = task.totalSizeBytes = Long.parseLong(responseHeaders.contentLength);
            }
        } else if (DownloadUserAgent.verboseLogEnabled) {
            logger.verbose(logTag, "ignoring content-length because of xfer-encoding");
        }
        if (DownloadUserAgent.verboseLogEnabled) {
            logger.verbose(logTag, "Content-Disposition: " + responseHeaders.contentDisposition);
            logger.verbose(logTag, "Content-Length: " + responseHeaders.contentLength);
            logger.verbose(logTag, "Content-Location: " + responseHeaders.contentLocation);
            logger.verbose(logTag, "Content-Type: " + state.mimeType);
            logger.verbose(logTag, "ETag: " + state.etag);
            logger.verbose(logTag, "Transfer-Encoding: " + transferEncoding);
        }
        boolean noSizeInfo = (responseHeaders.contentLength == null) && (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"));
        if (!(request.noResume) && noSizeInfo) {
        }
    }

    /**
     * Checks in a fixed order. A 503 is handled while the task's retryCount is below 2; a 301,
     * 302, 303 or 307 leads to handleRedirect; any other code that differs from the expected one
     * leads to throwHttpError. Both handlers end by throwing, except a redirect without a Location
     * header, which falls through to the code check.
     */
    private void handleResponseCode(RequestState state, ResponseHeaders responseHeaders, HttpResponse2 response) throws ApiException, Throwable {
        int responseCode = response.getStatusCode();
        if (responseCode == 503 && task.retryCount < 2) {
            handleServiceUnavailable(state,response);
        }
        if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307) {
            handleRedirect(state, response, responseCode);
        }
        // A continuing download sends a Range header and must get 206; a fresh one must get 200.
        int expectedCode = state.continuingDownload ? 206 : 200;
        if (responseCode != expectedCode) {
            throwHttpError(state, responseHeaders, responseCode);
        }
    }

    /**
     * Always throws. 416 keeps its own code and reports the byte counts. Otherwise a code that
     * DownloadStatus.isFailed accepts is kept; other 3xx codes become 493; a plain 200 on a
     * continuing download becomes 489; anything else becomes 494.
     */
    private void throwHttpError(RequestState state, ResponseHeaders responseHeaders, int responseCode) throws ApiException, Throwable {
        if (responseCode == 416) {
            throw new RequestException(responseCode, "Http Range request failure: totalBytes = "
                    + state.totalBytes + ", bytes recvd so far: " + state.downloadedBytes);
        }
        int errCode = 0;
        if (DownloadStatus.isFailed(responseCode)) {
            errCode = responseCode;
        } else if (responseCode >= 300 && responseCode < 400) {
            errCode = 493;
        } else if (state.continuingDownload && responseCode == 200) {
            errCode = 489;
        } else {
            errCode = 494;
        }

        throw createHttpError(state, errCode, "http error " + responseCode + ", mContinuingDownload: " + state.continuingDownload);
    }

    /**
     * Every path returns a RequestException carrying errCode and errMsg, whatever the attempt
     * count.
     */
    private Throwable createHttpError(RequestState state, int errCode, String errMsg) {
        if (state.attempts > 3) {
            return new RequestException(errCode, errMsg);
        }

        RequestException exception;
        switch (errCode) {
            case 489:
            case 493:
            case 494:
                exception = new RequestException(errCode, errMsg);
                break;
            default:
                exception = new RequestException(errCode, errMsg);
                break;
        }
        return exception;
    }

    /**
     * Follows one redirect by resolving the Location header against the page URL and throwing
     * RedirectException so executeRequest loops with the new URL. A missing Location returns
     * quietly. An unparsable URI gives RequestException 495.
     */
    private void handleRedirect(RequestState state, HttpResponse2 response, int responseCode) throws RequestException , RedirectException{
        if (DownloadUserAgent.verboseLogEnabled) {
            logger.verbose(logTag, "got HTTP redirect " + responseCode);
        }
        // The check runs before the count is raised, so five redirects are followed and the sixth
        // gives RequestException 497.
        if (state.redirectCount >= 5) {
            throw new RequestException(497, "too many redirects");
        }
        String header = response.getHeader("Location");
        if (header == null) {
            return;
        }
        if (DownloadUserAgent.verboseLogEnabled) {
            logger.verbose(logTag, "Location :" + header);
        }
        String newUri;
        try {
            // Relative Location values are resolved against the ChapterPage's original URL, not
            // against a URL reached by an earlier redirect.
            newUri = new URI(request.url).resolve(new URI(header)).toString();
        } catch (URISyntaxException e) {
            if (DownloadUserAgent.logEnabled) {
                logger.debug(logTag, "Couldn't resolve redirect URI " + header + " for " + request.url);
            }
            throw new RequestException(495, "Couldn't resolve redirect URI");
        }
        ++state.redirectCount;
        state.url = newUri;
        // Only 301 and 303 record the target as permanent; 302 and 307 change the URL for this
        // page state only.
        if (responseCode == 301 || responseCode == 303) {
            state.permanentRedirectUrl = newUri;
        }
        throw new RedirectException();
    }

    /**
     * Flags the page as service unavailable, so saveRequestState counts numfailed, and always ends
     * with RequestException 194. An unparsable Retry-After header is ignored and the stored delay
     * stays as it was.
     */
    private void handleServiceUnavailable(RequestState state, HttpResponse2 response) throws RequestException {
        logger.info(logTag,"got HTTP response code 503");
        state.serviceUnavailable = true;
        String retryAfter = response.getHeader("Retry-After");
        if (retryAfter != null) {

            try {
                if (DownloadUserAgent.verboseLogEnabled) {
                    logger.verbose(logTag, "Retry-After :" + retryAfter);
                }
                // Only a plain integer is read. For example, "5" is raised to 10, gets a random 0
                // to 10 added and is multiplied by 1000, giving 10000 to 20000. "7200" is capped
                // at 3600, giving 3600000 to 3610000.
                int delay = Integer.parseInt(retryAfter);
                // A negative value becomes 0 and skips both the jitter and the multiplication by
                // 1000.
                if (delay < 0) {
                    delay = 0;
                } else {
                    if (delay < 10) {
                        delay = 10;
                    } else if (delay > 60*60) {
                        delay = 60*60;
                    }
                    delay += DownloadInfo.sRandom.nextInt(11);
                    delay *= 1000;
                }
                state.retryAfterSeconds = delay;
            } catch(NumberFormatException e) {
            }
        }
        throw new RequestException(194, "got 503 Service Unavailable, will retry later");
    }


    /**
     * Sends the GET through HttpService, passing the HttpGet's headers as a map. Bad arguments and
     * unexpected exceptions become RequestException 495; I/O failures get a code from
     * computeRetryErrorCode.
     */
    private HttpResponse2 executeHttpRequest(RequestState state, HttpGet request) throws ApiException {
        try {
            HashMap<String,String> headers = new HashMap<>();
            // The headers go into a HashMap, so when two headers share a name only the one added
            // last is sent.
            for (Header header : request.getAllHeaders() ){
                headers.put(header.getName(), header.getValue());
            }
            return HttpService.getInstance().execute(request.getURI().toURL(),headers, HttpMethod.GET,null);
        } catch (IllegalArgumentException e) {
            throw new RequestException(495, "while trying to execute request: " + e.toString(), e);
        } catch (IOException e) {
            // The IOException branch must come before the general Exception catch, or it would
            // never be reached.
            throw createDownloadError(computeRetryErrorCode(state), "while trying to execute request: " + e.toString());
        }catch(Exception e){
            e.printStackTrace();

            throw new RequestException(495, "while trying to execute request: " + e.toString(), e);
        }
    }

    /**
     * Picks a retry-related code from the task's network state. State 1 gives 194 while the task's
     * retryCount is below 2 and 495 after that; states 3 and 4 give 196; any other state gives
     * 195.
     */
    private int computeRetryErrorCode(RequestState state) {
        int networkState = task.getNetworkState();
        int error;
        switch (networkState ) {
            case 1:
                if (task.retryCount < 2) {
                    // Side effect: this flag makes saveRequestState store retryCount + 1, or 1 if
                    // data arrived, in numfailed.
                    state.serviceUnavailable = true;
                    error = 194;
                } else {
                    logger.warn(logTag, "reached max retries for " + task.taskId);
                    error = 495;
                }
                break;
            case 3:
            case 4:
                error = 196;
                break;
            default:
                error = 195;
                break;
        }
        return error;
    }

    /**
     * Every branch wraps the given code and reason in a RequestException.
     */
    private ApiException createDownloadError(int networkErr, String reason) {
        RequestException runtimeException;
        switch (networkErr) {
            case 195:
            case 196:
                runtimeException = new RequestException(networkErr, reason);
                break;
            case 495:
                runtimeException = new RequestException(networkErr, reason);
                break;
            default:
                runtimeException = new RequestException(networkErr, reason);
                break;
        }
        return runtimeException;
    }

    /**
     * Runs before every request. If the page already has a temp path and that file exists, the
     * file is deleted and the path cleared. If the page has no temp path, both paths are derived
     * from the URL, file name and MIME type. A path-building error is ignored here and leaves the
     * paths as they were.
     */
    private void setupDestinationFile(RequestState state, ResponseHeaders responseHeaders) throws RequestException {
        if (!TextUtils.isEmpty(state.tempPath)) {
            if (DownloadUserAgent.logEnabled) {
                logger.debug(logTag, "have run thread before for request: " + request.requestId
                        + ", and state.mFilename: " + state.tempPath);
            }
            File file = new File(state.tempPath);
            if (file.exists()) {
                file.delete();
                state.tempPath = null;
            }
        } else {
            try {
                state.finalPath = DownloadInfo.buildDestinationPath(context,
                request.url, request.fileName, state.mimeType, task.storagePath,
                responseHeaders.contentLength != null ? Long.parseLong(responseHeaders.contentLength) : 0L, false);
                state.tempPath = state.finalPath + ".temp";
            }catch (CodedException e) {}
        }
        // With storageType 0 no stream stays open between chunks; this closes any stream left from
        // an earlier pass.
        if (state.outputStream != null && task.storageType == 0) {
            closeOutputStream(state);
        }
    }

    /**
     * Adds every header configured on the task. On a continuing download it also adds If-Match
     * with the ETag and a Range from the bytes already held; for example, 2048 bytes gives
     * "bytes=2048-".
     */
    private void addRequestHeaders(RequestState requestState, HttpGet request) {
        for (RequestHeader header : task.getHeaders()) {
            request.addHeader(header.header, header.value);
        }
        if (requestState.continuingDownload) {
            if (requestState.etag != null) {
                request.addHeader("If-Match", requestState.etag);
            }
            request.addHeader("Range", "bytes=" + requestState.downloadedBytes + "-");
            if (DownloadUserAgent.logEnabled) {
                logger.debug(logTag,"Adding Range header: " + "bytes=" + requestState.downloadedBytes + "-");
                logger.debug(logTag, "  totalBytes = " + requestState.totalBytes);
            }
        }
    }

    /**
     * A malformed URL makes the HttpGet constructor throw IllegalArgumentException, which becomes
     * RequestException 400 and ends this page.
     */
    private HttpGet createHttpGet(String url) throws RequestException {
        try {
            return new HttpGet(url);
        } catch (IllegalArgumentException e) {
            throw new RequestException(400, e.getMessage());
        }
    }

    /**
     * Deletes the task's storage path only when a path is set, the final code counts as failed and
     * cleanupNeeded is true.
     */
    private void cleanupAfterError(DownloadTaskState state) {
        if (this.task.storagePath != null) {
            if (DownloadStatus.isFailed(state.errorCode)) {
                if (state.cleanupNeeded) {
                    logger.debug(logTag, "Cleanup due to download error: " + this.task.storagePath);
                    StorageUtils.deleteFile(this.task.storagePath);
                }
            }
        }
    }

    /**
     * Copies the final outcome into the task, counts one more task retry, writes the task row and
     * calls onFinished when the status counts as finished. A database failure throws TaskException
     * 491, and the finish callback and status logs are skipped.
     */
    private void updateTaskState(int status, boolean finalState, int errorCode, String statusMessage, int lastMod) throws TaskException {
        task.status = status;
        task.errorCode = errorCode;
        task.errorMessage = statusMessage;
        task.progress = lastMod;
        // retryCount goes up on every call, so the 2-retry limits in updateFinalStatus and
        // computeRetryErrorCode are reached after two finished attempts.
        task.retryCount += 1;
        // isCancelRequested() is status 2. That task is flagged deletedInDb, and the DB write
        // follows.
        if (taskState.isCancelRequested()) {
            logger.debug(logTag, "Mark task as deleted (in DB only)");
            this.task.deletedInDb = true;
        }
        // Writes the whole task object, including the deletedInDb flag set just above.
        updateTaskInDb(status, finalState, errorCode, statusMessage);
        if (DownloadStatus.isFinished(status)) {
            prepareResponse(taskState);
            this.task.onFinished();
        }
        if (DownloadStatus.isFailed(status)) {
            logger.warn(logTag, "Task#" + task.taskId + " failed because of " + statusMessage);
        } else if (DownloadStatus.isWaiting(status)) {
            logger.warn(logTag, "Task#" + task.taskId + " waiting for retry or resume by user: " + statusMessage);
        } else if (DownloadStatus.isSuccess(status)) {
            logger.info(logTag, "Task#" + task.taskId + " succeeds!!!");
        }
    }

    /**
     * Only the task object is written; a failure is logged and rethrown as TaskException 491.
     */
    private void updateTaskInDb(int status, boolean finalState, int errorCode, String statusMessage) throws TaskException {
        try {
            DaoProvider.getInstance().getDownloadDao().updateTask(task);
        } catch (Exception e) {
            logger.warn(logTag, e.getMessage());
            logger.warn("Exception while notify DB, updating Task to DB");
            throw new TaskException(491, e.getMessage());
        }

    }
    /**
     * Extends Throwable, not Exception, so the general catch (Exception) blocks in run,
     * executeHttpRequest and the DAO wrappers do not intercept it; executeRequest catches it by
     * type to loop again.
     */
    class RedirectException extends Throwable {
        private RedirectException() {
            super();
        }
    }

    /**
     * Task-wide state shared by all of a task's DownloadThreads. status is read and written under
     * the private lock object. The synchronized methods and the blocks in DownloadThread use this
     * object's own monitor. The four AtomicBooleans make cleanup and the final database write
     * happen once across threads.
     */
    public static class DownloadTaskState {
        private int requestCount;
        private DownloadTask task;
        /**
         * One is added by each thread as its loop ends; isAllRequestsDone compares it with
         * maxAttempts.
         */
        private int attemptCount;
        private int maxAttempts;
        public final long taskId;
        public int status;
        public int retryDelayMs;
        public String statusMessage;
        public int errorCode;
        public int completedRequests;
        public int failedRequests;
        public boolean cancelRequested = false;
        public boolean resumable = false;
        public long expectedSize = -1L;
        public long downloadedSum = 0L;
        public boolean cleanupNeeded = false;
        /**
         * Each started/finished pair works the same way: the started flag is claimed with
         * compareAndSet by one thread, and the finished flag lets the others know the step
         * completed.
         */
        public AtomicBoolean cleanupStarted;
        public AtomicBoolean dbUpdateStarted;
        public AtomicBoolean cleanupFinished;
        public AtomicBoolean dbUpdateFinished;
        public Object lock;
        /**
         * Starts at Long.MAX_VALUE so the first positive Retry-After value becomes the minimum; it
         * stays there if no page reports one.
         */
        public long minRetryAfter = Long.MAX_VALUE;
        public long maxRetryAfter = 0;

        /**
         * The page count is captured once here, so pages added to the task later do not change the
         * thresholds.
         */
        public DownloadTaskState(DownloadTask task, int maxAttempts) {
            this.taskId = task.taskId;
            this.status = 0;
            this.completedRequests = 0;
            this.failedRequests = 0;
            this.cleanupNeeded = false;
            this.cancelRequested = false;
            // Starts at 491, so a task that never reaches updateFinalStatus or setErrorStatus
            // reports that code.
            this.errorCode = 491;
            this.retryDelayMs = 0;
            this.requestCount = task.getPages().size();
            this.task = task;
            this.attemptCount = 0;
            this.maxAttempts = maxAttempts;
            this.cleanupStarted = new AtomicBoolean(false);
            this.dbUpdateStarted = new AtomicBoolean(false);
            this.cleanupFinished = new AtomicBoolean(false);
            this.dbUpdateFinished = new AtomicBoolean(false);
            this.lock = new Object();
        }

        /**
         * Statuses 1, 2 and 3 each count as a stop; checkPaused and the page loop both poll this.
         */
        public boolean isStopRequested() {
            synchronized (this.lock) {
                return this.status == 2 || this.status == 1 || this.status == 3;
            }
        }

        public boolean isCancelRequested() {
            synchronized (this.lock) {
                return this.status == 2;
            }
        }

        public void setStatus(int status) {
            synchronized (this.lock) {
                this.status = status;
            }
        }

        /**
         * Maps a stop status to an error code: 2 gives 490, 1 gives 193, 3 gives 190, and anything
         * else gives 0.
         */
        private int statusToError(int status) {
            if (status == 2) {
                return 490;
            } else {
                return status == 1 ? 193 : (status == 3 ? 190 : 0);
            }
        }

        public int getStatus() {
            synchronized (this.lock) {
                return this.status;
            }
        }

        /**
         * Synchronized on this object's monitor, the same monitor DownloadThread locks for its
         * read-modify-write.
         */
        public synchronized void setCompletedRequests(int completedRequests) {
            this.completedRequests = completedRequests;
        }

        /**
         * True when at least 90% of pages completed: 18 of 20 gives 0.9 and passes, while 17 of 20
         * gives 0.85 and fails. Zero pages always gives false.
         */
        private boolean isProgressAboveThreshold() {
            return (this.requestCount > 0) && (((float) this.completedRequests) / this.requestCount >= 0.9f);
        }

        /**
         * Chooses the final code in priority order: a pending stop, all pages done (200), at least
         * 90% done (194 while the task's retryCount is below 2, else 201), any page count with
         * retryCount below 2 (194), a first reload (189), otherwise 491. For example, 19 of 20
         * pages with retryCount 2 gives 201.
         */
        public synchronized void updateFinalStatus() {
            if (isStopRequested()) {
                this.errorCode = statusToError(getStatus());
                this.statusMessage = "Canceled or paused";
            } else if (this.completedRequests == this.requestCount && this.requestCount > 0) {
                this.errorCode = 200;
                this.statusMessage = "Success!!!";
            } else if (isProgressAboveThreshold()) {
                if (this.task.retryCount < 2) {
                    this.errorCode = 194;
                    this.statusMessage = "Waiting to retry due to some request failures";
                } else {
                    this.errorCode = 201;
                    this.statusMessage = "The download has completed with some failed requests but still considered successful";
                }
            } else if (this.task.retryCount < 2 && this.requestCount > 0) {
                this.errorCode = 194;
                this.statusMessage = "Waiting to retry due to some request failures";
            } else if (this.task.reloadAttempts < 1 && this.task.reloadCount == 1) {
                this.errorCode =  189;
                this.statusMessage = "Need to reload URLs and restart download immediately";
            } else {
                this.errorCode =  491;
                this.statusMessage = "Failed after reload";
            }
            // Counted whatever code was chosen, so every thread that ends normally adds one
            // attempt.
            this.attemptCount++;

            // More than one reload, or a stop code, means no delay; otherwise the retry delay is
            // 10 seconds.
            if (task.reloadCount > 1 ) {
                retryDelayMs = 0;
            } else if (DownloadStatus.isStopped(this.errorCode)) {
                retryDelayMs = 0;
            } else {
                retryDelayMs  = 10 * 1000;
            }
        }

        /**
         * A pending pause or cancel overrides the given code so the stop reason wins. Either way
         * one attempt is counted and no retry delay is set.
         */
        public synchronized void setErrorStatus(int errorCode, String statusMessage) {
            if (isStopRequested()) {
                this.errorCode = statusToError(getStatus());
                this.statusMessage = "Canceled or paused";
            } else {
                this.errorCode = errorCode;
                this.statusMessage  = statusMessage;
            }
            this.attemptCount++;
            retryDelayMs = 0;
        }

        public synchronized void recordRetryAfter(RequestState requestState) {
            // Zero values are left out of the minimum but still compete for the maximum. For
            // example, values 0, 15000 and 12000 give a minimum of 12000 and a maximum of 15000.
            if (minRetryAfter > requestState.retryAfterSeconds && requestState.retryAfterSeconds > 0) {
                minRetryAfter = requestState.retryAfterSeconds;
            }
            if (maxRetryAfter < requestState.retryAfterSeconds) {
                maxRetryAfter = requestState.retryAfterSeconds;
            }
        }

        /**
         * True once every expected attempt has been counted, whether by normal finishes or by
         * errors.
         */
        public boolean isAllRequestsDone() {
            return attemptCount == maxAttempts;
        }
    }

    /**
     * Holds header values as strings from the current response; contentLength stays null when no
     * Content-Length header was used.
     */
    static class ResponseHeaders {
        public String contentDisposition;
        public String contentLength;
        public String contentLocation;

        private ResponseHeaders() {}
    }

    /**
     * Working state for a single page download, owned by one thread. It starts from the
     * ChapterPage's stored values, and saveRequestState copies its outcome back.
     */
    static class RequestState {
        public final long taskId;
        public String url;
        public String mimeType;
        public String etag;
        public int status;
        public boolean serviceUnavailable ;
        /**
         * Holds the Retry-After delay from handleServiceUnavailable after its multiplication by
         * 1000; 0 means none was given.
         */
        public int retryAfterSeconds;
        public int redirectCount;
        public int attempts;
        public long startTime;
        public boolean hasReceivedData ;
        public long totalBytes;
        public long downloadedBytes;
        public boolean continuingDownload ;
        public String finalPath;
        public String tempPath;
        public FileOutputStream outputStream;
        public long requestId ;
        public String errorMessage;
        public String permanentRedirectUrl;

        public RequestState(DownloadTask task, ChapterPage requestInfo) {
            this.serviceUnavailable = false;
            this.retryAfterSeconds = 0;
            this.redirectCount = 0;
            this.attempts = 0;
            this.hasReceivedData = false;
            // -1 marks an unknown total; a ChapterPage, when given, overwrites it with its stored
            // total.
            this.totalBytes = -1;
            this.downloadedBytes = 0;
            this.continuingDownload = false;
            this.taskId = task.taskId;
            // With a null ChapterPage the URL, paths and status stay unset and only the defaults
            // above apply.
            if (requestInfo != null) {
                this.mimeType = requestInfo.mimeType;
                this.url = requestInfo.url;
                this.tempPath = requestInfo.tempPath;
                this.totalBytes = requestInfo.totalBytes;
                this.downloadedBytes = requestInfo.downloadedBytes;
                this.status = requestInfo.status;
                requestId = requestInfo.requestId;
            }
            this.startTime = 0;
        }
    }
}
