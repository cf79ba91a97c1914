/*
 * Checks a remote service for a newer app build, then either opens a store link or downloads the
 * package itself and offers it for install through a notification. checkForUpdate runs at most
 * once per day unless forced, compares the reported lastVersion against a stored minimum and
 * reports through UpdateListener. downloadUpdate starts ApkDownloadTask, which streams the
 * response into update.apk in the external cache directory, shows progress on notification id 1
 * and, on success, attaches an install intent. The single notification builder is state shared
 * across downloads, so each task resets its text and intent first.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.synebex.us.App;
import com.synebex.us.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UpdateManager instance2;
    protected Logger2 logger = CrashlyticsLogger.getInstance();

    private NotificationManager notificationManager;
    /**
     * One builder that every download task updates in place and reposts under id 1.
     */
    private NotificationCompat.Builder notificationBuilder;


    public UpdateManager() {
        notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(App.getAppContext());
        notificationBuilder.setContentTitle(App.getAppContext().getText(R.string.update_download))
                .setContentText(App.getAppContext().getText(R.string.download_in_progress))
                .setSmallIcon(AppSettings.getNotificationIconResId())
                .setLargeIcon(BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.ic_app));
    }

    public static UpdateManager getInstance(){
        if (instance2 == null){
            instance2 = new UpdateManager();
        }
        return instance2;
    }


    public void downloadUpdate(Context ctx, String apkUrl){
        // A URL containing storeurl is handed to whatever activity views it instead of being
        // downloaded here.
        if (apkUrl.contains("storeurl")){
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        } else {
            // The warning dialog neither waits nor returns early; the download below starts
            // whether or not offline install is enabled.
            if (!AppSettings.isOfflineInstallEnabled()){
                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.common_Warning)
                        .setMessage(ctx.getText(R.string.enable_offline_install))
                        .setPositiveButton(R.string.common_Close,null)
                        .show();
            }
            new ApkDownloadTask().execute(apkUrl);
        }
    }

    public void checkForUpdate(UpdateListener listener){
        checkForUpdate(listener,false);
    }

    public void checkForUpdate(UpdateListener listener,boolean force){
        long lastCheck = AppSettings.getUpdateLastCheck();
        // without force, check at most once per day
        if (force || System.currentTimeMillis()-lastCheck>=DateUtils.DAY_IN_MILLIS){
            // The time is saved before the request, so a failed or empty check still counts as
            // today's check; a call 23 hours later without force skips straight to onNoUpdate.
            AppSettings.setUpdateLastCheck(System.currentTimeMillis());
            try {
                PackageInfo info = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(),0);

                // The package name, version code and SDK level are sent as query parameters.
                String url = "https://update.example/queryv2/androidupdate.php?p=" + info.packageName + "&c=" + info.versionCode + "&s="+Build.VERSION.SDK_INT+"&i=1";
                String content = HttpService.getInstance().getString(new URL(url));

                if (content.isEmpty()){
                    if (listener!=null){listener.onNoUpdate();}
                    return;
                }

                JSONObject data = new JSONObject(content);

                int version = AppSettings.getUpdateMinVersion();
                // optInt yields 0 when lastVersion is missing; force skips the comparison and
                // reports an update anyway. For example, with a stored minimum of 40, a
                // lastVersion of 42 is reported and 40 is not.
                if (force || data.optInt("lastVersion")>version){
                    if (listener!=null){
                        listener.onUpdateAvailable(data.optInt("lastVersion"),data.optString("url"),data.optString("description"));
                    }
                    return;
                }


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the daily limit skipped the check, when lastVersion was not above the
        // minimum, or after an exception was printed.
        if (listener!=null){listener.onNoUpdate();}
    }

    /**
     * Stores the minimum that later checks compare lastVersion against; only higher versions are
     * reported.
     */
    public void setLastVersion(int version){
        AppSettings.setUpdateMinVersion(version);
    }

    class ApkDownloadTask extends AsyncTask<String,Long,Boolean>{

        /**
         * Set in doInBackground and read later by onDownloadComplete and onCancelled, which run on
         * the main thread.
         */
        File apkFile;
        /**
         * Last whole percent published, so progress fires only when the rounded percent changes.
         */
        int lastProgress = 0;


        @Override
        protected void onPreExecute() {
            // The builder is shared, so a second download starts without the last one's outcome.
            notificationBuilder.setContentText(App.getAppContext().getText(R.string.download_in_progress))
                    .setContentIntent(null);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onDownloadComplete(aBoolean);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequest req = new HttpRequest.RequestBuilder().url(params[0]).noCache().build();
            HttpCall call = new HttpClient2().newCall(req);

            OutputStream outputStream = null;
            InputStream is = null;

            apkFile = new File(App.getAppContext().getExternalCacheDir(),"update.apk");
            // Any earlier update.apk is removed before the new download starts.
            if (apkFile.exists()){apkFile.delete();}
            RawResponse response;
            try{
                response = call.execute();
                outputStream = new FileOutputStream(apkFile);
                // A non-200 status ends with false after both streams close, and
                // onDownloadComplete then shows the failure text.
                if (response.code()!=200){
                    outputStream.close();
                    response.body().byteStream().close();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            try{
                is = response.body().byteStream();
                byte [] bytes = new byte[8192];

                long downloaded = 0;
                long total = response.body().contentLength();

                // This first publish, with 0 downloaded, sets the bar's maximum before any bytes
                // arrive.
                publishProgress(0L,total);

                int cnt;
                while ((cnt = is.read(bytes))!=-1){
                    downloaded+=cnt;
                    // With total 2,000,000, three 8192-byte reads give 24,576 downloaded, so
                    // 1.2288 rounds to 1, which differs from 0 and is published; later reads still
                    // at 1 percent publish nothing.
                    int percent = Math.round(downloaded*100.f/total);
                    if (percent!=lastProgress){
                        publishProgress(downloaded,total);
                        lastProgress = percent;
                    }
                    outputStream.write(bytes,0,cnt);
                    // Cancellation is checked after each chunk is written; the partial file is
                    // deleted, and AsyncTask runs onCancelled instead of onPostExecute.
                    if (isCancelled()){
                        outputStream.close();
                        apkFile.delete();
                        return false;
                    }
                }
                // A byte count that differs from the reported length makes the download fail.
                if (downloaded!=total){
                    return false;
                }
                outputStream.flush();
                if (!matchesInstalledPackage(apkFile)){
                    apkFile.delete();
                    return false;
                }
                return true;

            } catch (IOException e) {
                // a failed read ends the download as unsuccessful
            } finally {
                // This finally runs after every return in the try, including return true; if
                // closing throws, its return false replaces the earlier result.
                try{
                    if (is!=null){
                        is.close();
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        private boolean matchesInstalledPackage(File file){
            PackageManager pm = App.getAppContext().getPackageManager();
            String packageName = App.getAppContext().getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // The archive must parse, carry signatures and have this app's package name before
            // signatures are compared.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)){
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // Arrays.equals compares the two signature arrays element by element and in order,
                // so their lengths and every entry must match.
                return Arrays.equals(archive.signatures, installed.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        protected void updateProgress(Long... progress){
            // progress[0] is the byte count downloaded and progress[1] the total, both narrowed to
            // int for setProgress.
            notificationBuilder.setProgress(progress[1].intValue(), progress[0].intValue(), false);
            notificationManager.notify(1, notificationBuilder.build());
        }

        protected void onDownloadComplete(Boolean success){
            // A max of 0 and progress of 0 hide the bar while the notification stays.
            notificationBuilder.setProgress(0, 0, false);
            if (!success){
                notificationBuilder.setContentText(App.getAppContext().getText(R.string.update_download_failed));
                notificationManager.notify(1, notificationBuilder.build());
                return;
            }
            notificationBuilder.setContentText(App.getAppContext().getText(R.string.download_completed_touche_to_install));
            Intent install = new Intent(Intent.ACTION_VIEW);
            // Points at the file URI of update.apk and is wrapped in an immutable PendingIntent,
            // so tapping the notification opens the install view.
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(App.getAppContext(),0,install,PendingIntent.FLAG_IMMUTABLE));
            notificationManager.notify(1, notificationBuilder.build());
        }

        @Override
        protected void onCancelled() {
            // Clears any partial file and removes notification 1 entirely, unlike a failure, which
            // keeps the notification with the failure text.
            if (apkFile!=null && apkFile.exists()){
                apkFile.delete();
            }
            notificationManager.cancel(1);
            super.onCancelled();
        }
    }


    /**
     * Callbacks run on the thread that called checkForUpdate, before that call returns.
     */
    public interface UpdateListener{
        public void onUpdateAvailable(int version,String url,String description);

        public void onNoUpdate();
    }
}
