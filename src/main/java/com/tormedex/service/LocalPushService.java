/*
 * Runs short background jobs chosen by the integer type extra of each start intent: uploading the
 * push client id (0), fetching a push notice for the read books (1), reporting an upload result as
 * a stats event (2) and checking for an app update (3). Each job is an AsyncTask launched from
 * onStartCommand under the service's lock. Network and database work happens in doInBackground,
 * and results are handled on the main thread in onPostExecute. Every task path ends in stopSelf,
 * and the update check hands its task to a DownloadProgressListener so the listener can broadcast
 * and stop the same service.
 */
package com.tormedex.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.GeXinResBeanInfo;
import com.tormedex.bean.UpdateAppBean;
import com.tormedex.download.DownloadManager;
import com.tormedex.utils.BookStore;
import com.tormedex.utils.ErrorLogger;
import com.tormedex.utils.FileUtils;
import com.tormedex.utils.NotificationHelper;
import com.tormedex.utils.PrefsHelper;
import com.tormedex.utils.RequestManager;
import com.tormedex.utils.StatsReporter;
import com.tormedex.utils.StorageUtils;
import com.tormedex.net.NetClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPushService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Starts are serialized on the service object, so each intent's task is created and
        // launched one at a time.
        synchronized (this) {
            if (intent != null) {
                // A missing type reads as 99, which matches no case and does nothing.
                int type = intent.getIntExtra("type", 99);
                switch (type) {
                    case 0:


                        CidUploadTask task = new CidUploadTask(this);
                        // From Honeycomb on, the thread pool executor lets this task run alongside
                        // the others instead of queuing behind them on the default serial
                        // executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }

                        break;
                    case 1:

                        PushNoticeTask pushNoticeTask = new PushNoticeTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            pushNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            pushNoticeTask.execute();
                        }
                        break;

                    case 2:
                        String upresult = intent.getStringExtra("upResult");
                        if (!TextUtils.isEmpty(upresult)) {
                            // Long results are cut to 290 characters plus four dots, so a
                            // 350-character result is reported as 294 characters; a result of
                            // exactly 300 is left whole.
                            if(upresult.length() > 300) {
                            	upresult = upresult.substring(0, 290) + "....";
                            }
                            StatsReporter.reportEvent(this, "201", upresult,new ReportCallback(this));
                            
                        }
                        break;
                    case 3:
                        UpdateCheckTask checkTask = new UpdateCheckTask(this, intent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            checkTask.execute();
                        }
                        break;
                    default:
                        break;
                }

            }
        }
        // START_REDELIVER_INTENT asks the system to restart the service and deliver the last
        // intent again if the process is killed before the service stops itself.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW stops the service; other trim levels just go to the
        // superclass.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
                stopSelf();
                break;
        }

    }

    /**
     * Fetches a push notice for the locally stored books and shows it, or a fixed reminder, as a
     * notification, then stops the service.
     */
    private class PushNoticeTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... voids) {
            List<BookInfo> bookInfos = BookStore.getBookList(LocalPushService.this);

            NetClient client = NetClient.getInstance(LocalPushService.this);

            // collects "bookid-catelogid," for every book that has been read
            String ids = "";
            for (int i = 0; i < bookInfos.size(); i++) {
                BookInfo bookInfo = bookInfos.get(i);
                if (bookInfo != null) {
                    String bookid = bookInfo.bookid;
                    // Only books with hasRead equal to 1 and a non-empty catelogid contribute;
                    // books 12 and 40 with catelogs 3 and 7 give "12-3,40-7,", trailing comma
                    // included.
                    if (1 == bookInfo.hasRead) {
                        try {

                            CatelogInfo catelogInfo = BookStore.getCatelogInfo(LocalPushService.this, bookid);
                            if (catelogInfo != null && !TextUtils.isEmpty(catelogInfo.catelogid)) {
                                ids += bookid + "-" + catelogInfo.catelogid + ",";
                            }
                        } catch (Exception e) {
                            // A failing catalog lookup skips just that book, and the rest of the
                            // list is still built.
                            ErrorLogger.log(e);
                            continue;
                        }
                    }
                }
            }

            String res = "";
            try {
                // An empty id list is still sent, and a failed request leaves res empty.
                res = client.getPushNotice(ids);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return res;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                // An empty or malformed response throws here; the catch prints it, no notification
                // is shown, and stopSelf below still runs.
                JSONObject json = new JSONObject(response);
                JSONObject pri = json.optJSONObject("pri");

                if (pri != null) {
                    // Fields missing from pri fall back to 0 for optInt and an empty string for
                    // optString.
                    int action = pri.optInt("action");
                    int bellType = pri.optInt("bellType");
                    String id = pri.optString("id");
                    String title = pri.optString("title");
                    String noticeTips = pri.optString("noticeTips");
                    String url = pri.optString("activityLink");

                    NotificationHelper.getInstance(LocalPushService.this).showNotification(
                            LocalPushService.this, id, title, noticeTips, url, action, bellType);
                } else {
                    // default reminder when the server sends no notice
                    String title = "\u5feb\u6765\u770b\u770b\u6211\u5427\uff0c\u597d\u60f3\u4f60\u54e6\uff01";
                    String content = "\u5907\u597d\u514d\u8d39\u3001\u9650\u514d\u3001\u7279\u4ef7\u597d\u4e66\u7b49\u4f60\u6765\uff01";

                    // The fallback notification uses an empty id and link, action 0 and bellType
                    // 3.
                    NotificationHelper.getInstance(LocalPushService.this).showNotification(
                            LocalPushService.this, "", title, content, "", 0, 3);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            stopSelf();

        }

    }

    /**
     * Fetches update information and, when a newer version is published, either starts downloading
     * the package or announces the file already on disk. Every outcome that starts no download
     * stops the service here; otherwise the listener stops it later.
     */
    public class UpdateCheckTask extends AsyncTask<Void, Void, UpdateAppBean> {

        private Intent intent;
        private Context context;

        public UpdateCheckTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Gives DownloadProgressListener access to the enclosing service for broadcasts and
         * stopSelf.
         */
        LocalPushService getService() {
            return LocalPushService.this;
        }

        protected UpdateAppBean doInBackground(Void... params) {

            UpdateAppBean updateBean = null;
            try {
                updateBean = NetClient.getInstance(context).fetchUpdate();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return updateBean;
        }

        protected void onPostExecute(UpdateAppBean result) {
            super.onPostExecute(result);
            // A null result, a missing public bean or an empty status means the check failed, and
            // the service stops.
            if (result == null || result.getPublicBean() == null || TextUtils.isEmpty(result.getPublicBean().getStatus())) {
                stopSelf();
                return;
            }

            // Both the status and existNewVersion must be the string "0" to continue; anything
            // else stops the service.
            if ("0".equals(result.getPublicBean().getStatus()) && "0".equals(result.existNewVersion())) {
                try {
                    // Prefixing an empty string turns a null versionName into "null", so the
                    // equals call below cannot throw.
                    String oldAppVersionName = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    if (oldAppVersionName.equals(result.getUpdateVersion())) {
                        stopSelf();
                        return;
                    }
                    String url = result.getUpdateURL();
                    boolean isAutoUpdateDownload = intent.getBooleanExtra("showDownloadProgress", false);
                    String name = FileUtils.getFileName(url);
                    // The file name is taken from the URL, so the same URL always maps to the same
                    // path under .ishugui on the storage root.
                    String saveAdd = StorageUtils.getRootPath() + "/.ishugui/" + name;
                    File file = new File(saveAdd);
                    // A missing or zero-length file is downloaded again; any non-empty file at
                    // that path is announced as ready without checking its contents.
                    if (!FileUtils.fileExists(saveAdd) || file.length() <= 0) {

                        DownloadManager.getInstance().startDownload(LocalPushService.this, true, url, saveAdd, new DownloadProgressListener(this, isAutoUpdateDownload, url));
                    } else {
                        // the update package is already downloaded
                        Intent readyIntent = new Intent("com.tormedex.ak800200814.service.update.progress");
                        // Type 0 marks a package already on disk, unlike the type 2 the listener
                        // sends after a fresh download; both carry notifyId 102.
                        readyIntent.putExtra("type", 0);
                        readyIntent.putExtra("showDownloadProgress", isAutoUpdateDownload);
                        readyIntent.putExtra("updateURL", url);
                        readyIntent.putExtra("notifyId", 102);
                        sendBroadcast(readyIntent);
                        stopSelf();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    stopSelf();
                }
            }else{
                stopSelf();
            }
        }

    }

    /**
     * Registers through RequestManager, uploads the stored client id and reports the outcome
     * through PerpareDataService.uploadLog before the service stops.
     */
    public class CidUploadTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public CidUploadTask(Context context) {
            this.context = context;
        }

        protected Void doInBackground(Void... params) {


            // status stays unKnown unless an upload response is read, and the finally block uses
            // it to choose the reported result.
            String status = "unKnown";
            HashMap<String, String> hashmap = new HashMap<String, String>();
            // sb records the steps taken, starting with a dash, for example "-regSuccess".
            StringBuffer sb = new StringBuffer();
            sb.append("-");
            try {
                String cid = PrefsHelper.getInstance(context).getString("gexin.client.id");
                Map<String, String> map = null;
                HashMap<String, String> parameter = new HashMap<String, String>();

                // registration is tried up to three times
                for (int i = 0; i < 3; i++) {
                    try {

                        // parameter stays empty for every attempt; a map whose result is not
                        // success moves to the next try, and the loop stops at the first success.
                        map = RequestManager.getInstance().register(parameter, context, false);

                        if (!"success".equals(map.get("result"))) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw, true);
                        e.printStackTrace(pw);
                        // Each failed attempt overwrites err_stack, so only the last failure's
                        // stack is kept.
                        hashmap.put("err_stack", "\u6ce8\u518c\u5931\u8d25\u5f02\u5e38:" + sw.toString());
                        continue;
                    }

                }
                if (map == null || !"success".equals(map.get("result"))) {
                    sb.append("regFail");
                } else {
                    sb.append("regSuccess");
                }
                GeXinResBeanInfo uploadResult;
                // the client id upload is tried twice, five minutes apart
                for (int i = 0; i < 2; i++) {
                    // The upload runs even when registration failed.
                    uploadResult = NetClient.getInstance(context).uploadClientId(cid);
                    status = "unKnown";
                    try {
                        // A null response or public bean throws here and leaves status as unKnown.
                        status = uploadResult.getPublicBean().getStatus();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    ErrorLogger.log("GexinSdkDemo: Got ClientID:" + cid + " status=" + status);
                    // Status 0 or 5016 counts as accepted: the upload flag is saved and the task
                    // returns, and the finally block still sends its report.
                    if (!TextUtils.isEmpty(status) && ("0".equals(status) || "5016".equals(status))) {
                        PrefsHelper.getInstance(context).putString("gexin.client.id.upflag", "ok");
                        return null;
                    } else {
                        try {
                            // A rejected attempt waits 300000 ms before the next one, and also
                            // after the second, so two rejections hold the background thread for
                            // about 10 minutes.
                            Thread.sleep(1000 * 60 * 5);
                        } catch (InterruptedException e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                // An exception here replaces any err_stack left by a registration attempt.
                hashmap.put("err_stack", "\u4e0a\u4f20cid\u62a5\u9519:" + sw.toString());

            } finally {
                // A registration success followed by upload status 0 gives errdes
                // "-step:-regSuccess-cid:0".
                hashmap.put("errdes", "-step:" + sb.toString() + "-cid:" + status);
                // The same success test as the upload loop picks err_code 912 or 913.
                if (!TextUtils.isEmpty(status) && ("0".equals(status) || "5016".equals(status))) {
                    hashmap.put("err_code", "912");
                    PerpareDataService.uploadLog(context, null, hashmap, 0, "\u4e0a\u4f20cid\u6210\u529f");
                } else {
                    hashmap.put("err_code", "913");
                    PerpareDataService.uploadLog(context, null, hashmap, 0, "\u4e0a\u4f20cid\u5931\u8d25");
                }
            }

            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // stopSelf without a start id stops the service even if another started task is still
            // running.
            LocalPushService.this.stopSelf();
        }

    }


}
