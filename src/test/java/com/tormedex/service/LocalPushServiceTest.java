package com.tormedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tormedex.download.DownloadManager;
import com.tormedex.utils.BookStore;
import com.tormedex.utils.PrefsHelper;
import com.tormedex.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalPushServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The int extra type selects which job the service runs.
     */
    private Intent job(int type) {
        return new Intent(app, LocalPushService.class).putExtra("type", type);
    }

    private LocalPushService start(Intent intent) {
        // create() runs only onCreate, so onStartCommand is called by hand with startId 1 to start
        // the job.
        LocalPushService service = Robolectric.buildService(LocalPushService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    // runs the main looper until the condition holds, for at most 20 seconds
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps so background threads can make progress, then idles the main looper so
        // any work they posted to it runs.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more makes a timeout fail the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private void waitForStop(LocalPushService service) throws InterruptedException {
        // Turns true once the service has called stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clientIdUploadMarksTheFlagAndStops() throws Exception {
        // nanoTime gives a client id that has not been sent before, so each run uploads a new id.
        PrefsHelper.getInstance(app).putString("gexin.client.id", "cid-" + System.nanoTime());
        waitForStop(start(job(0)));
        // Expects the service to have stored ok under the upflag key after the upload.
        assertEquals("ok", PrefsHelper.getInstance(app).getString("gexin.client.id.upflag"));
    }

    /**
     * Each argument reads "bookid hasRead catelogid"; for example, "1001 1 c1" inserts book 1001
     * as read with chapter entry c1. It then runs job 1 and returns the only notification posted.
     */
    private Notification pushNotice(String... books) throws InterruptedException {
        SQLiteDatabase db = new BookStore(app).getWritableDatabase();
        for (String book : books) {
            String[] fields = book.split(" ");
            // The values are bound as strings; the column's INTEGER affinity stores a hasRead of
            // "1" as the number 1.
            db.execSQL("INSERT INTO book VALUES (?, ?)", new Object[]{fields[0], fields[1]});
            db.execSQL("INSERT INTO catelog VALUES (?, ?)", new Object[]{fields[0], fields[2]});
        }
        // Closed before the service starts, because the service opens books.db through its own
        // helper.
        db.close();
        waitForStop(start(job(1)));
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // A job that posts no notice, or several, fails here.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    @Test
    public void pushNoticeShowsTheServersNoticeForAReadBook() throws Exception {
        // Expects the notice for the read book 1001 (entry c1), not for the unread book 1002.
        Notification notice = pushNotice("1002 0 d1", "1001 1 c1");
        assertEquals("The River Road", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new chapters", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushNoticeShowsTheDefaultReminderWhenNoBookIsRead() throws Exception {
        // With only an unread book, expects the service's built-in reminder title instead of a
        // notice from the server.
        assertEquals("\u5feb\u6765\u770b\u770b\u6211\u5427\uff0c\u597d\u60f3\u4f60\u54e6\uff01",
                pushNotice("1001 0 c1").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void upgradeResultIsReportedThenTheServiceStops() throws Exception {
        // The upResult has 450 characters, the 15-character phrase repeated 30 times; the test
        // only checks that the service stops afterwards.
        waitForStop(start(job(2).putExtra("upResult", "upgrade failed ".repeat(30))));
    }

    private List<Integer> progressTypes() {
        // Returns the type extras of all update progress broadcasts so far, in the order they were
        // sent; -1 marks a broadcast without a type.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.tormedex.ak800200814.service.update.progress".equals(intent.getAction()))
                .map(intent -> intent.getIntExtra("type", -1)).collect(Collectors.toList());
    }

    @Test
    public void updateCheckDownloadsThePackageOnce() throws Exception {
        // Expects the package to be saved at .ishugui/update.apk under the storage root with the
        // same content as stubs/update.apk.
        waitForStop(start(job(3).putExtra("showDownloadProgress", true)));
        File saved = new File(StorageUtils.getRootPath() + "/.ishugui/update.apk");
        assertEquals(Files.readString(new File("stubs/update.apk").toPath()), Files.readString(saved.toPath()));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast of any kind must carry the package URL as its updateURL.
        assertEquals("http://127.0.0.1:18089/update.apk", broadcasts.get(broadcasts.size() - 1).getStringExtra("updateURL"));
        List<Integer> types = progressTypes();
        // Only the first and last progress types are checked, 1 and 2; whatever comes between them
        // is ignored.
        assertEquals(List.of(1, 2), List.of(types.get(0), types.get(types.size() - 1)));

        // Cleared so that the second run's broadcasts are seen on their own.
        shadowOf(app).clearBroadcastIntents();
        // Runs the check again without showDownloadProgress, with update.apk now present; the only
        // progress broadcast expected is type 0, which means no second download.
        start(job(3));
        // This run waits on the broadcasts rather than on stopSelf.
        waitFor(() -> progressTypes().equals(List.of(0)));
    }

    @Test
    public void failedDownloadBroadcastsAnErrorAndLeavesNoFile() throws Exception {
        // A URL that is expected to fail, so DownloadTask takes an error path.
        String url = "http://127.0.0.1:18089/missing.apk";
        File file = new File(StorageUtils.getRootPath() + "/.ishugui/missing.apk");
        // Job 99 only provides a created service instance, from which an UpdateCheckTask is built
        // with a null second argument to pass to DownloadProgressListener.
        LocalPushService.UpdateCheckTask task = start(job(99)).new UpdateCheckTask(app, null);
        // The download runs on its own thread through DownloadManager, without going through the
        // update check.
        DownloadManager.getInstance().startDownload(app, true, url, file.getPath(), new DownloadProgressListener(task, true, url));
        // Expects exactly one progress broadcast, of type 3, with nothing before it.
        waitFor(() -> progressTypes().equals(List.of(3)));
        // A non-200 answer returns before the output file is opened, and an IOException deletes
        // it, so no file should exist.
        assertFalse(file.exists());
    }
}
