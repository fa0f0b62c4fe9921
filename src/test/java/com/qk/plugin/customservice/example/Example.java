/*
 * Runs the bridge end to end under Robolectric. Each line of the messages file is passed to
 * callAndroidFunction as if the page sent it, and the answers, EventBus events, finished
 * downloads, started activities and DeviceInfo values are printed. The test asserts nothing, so it
 * fails only on an exception, such as Paths.get receiving null when the messages property is
 * unset.
 */
package com.qk.plugin.customservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.qk.plugin.customservice.service.QKJS_JAVA;
import com.qk.plugin.customservice.utils.DeviceInfo;
import com.qk.plugin.customservice.utils.EventCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example: plays the web page (messages read from the file given as -Dmessages=FILE)
 * and the app (an Activity hosting the bridge in a WebView, subscribed to EventBus),
 * while Robolectric plays Android. Run with: mvn -q test -Dtest=Example -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Registered on the default EventBus, so every EventCenter the bridge posts is printed. With
     * the default posting-thread delivery, each event appears between the message that caused it
     * and that message's answer.
     */
    @Subscribe
    public void onEvent(EventCenter<?> event) {
        System.out.println("event " + event.getEventCode() + ": " + event.getData());
    }

    @Test
    public void run() throws Exception {
        // Mounted storage makes GBUtils count the external cache and gives downloads an external
        // destination.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted so the network-type and DeviceInfo calls that need phone-state access can read
        // it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // A fake installed package under the name the bridge checks, so a group-join message can
        // start an activity.
        shadowOf(activity.getPackageManager()).installPackage(qq);

        WebView webView = new WebView(activity);
        webView.addJavascriptInterface(new QKJS_JAVA(activity, webView), "QKJS_JAVA");
        // Reading the interface back from the shadow WebView gives the same instance the page
        // would call.
        QKJS_JAVA page = (QKJS_JAVA) shadowOf(webView).getJavascriptInterface("QKJS_JAVA");
        EventBus.getDefault().register(this);
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            System.out.println("> " + message);
            System.out.println("< " + page.callAndroidFunction(message));
        }

        // the device's part: finish every download and say so
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager only records requests. This loop plays the system instead:
        // it writes each file, marks the request successful and broadcasts completion.
        Cursor downloads = dm.query(new DownloadManager.Query());
        while (downloads.moveToNext()) {
            long id = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));
            // The local URI column holds a file Uri; its path is the destination the request set.
            File file = new File(Uri.parse(downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            Files.write(file.toPath(), "downloaded".getBytes());
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("downloaded " + id + ": " + file);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Runs the queued broadcast receivers, so any activity they start is recorded before the
        // loop below reads them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType());
        }

        DeviceInfo info = DeviceInfo.getInstance(activity);
        System.out.println("DeviceInfo: id=" + info.getDeviceID() + " name=" + info.getDeviceName()
                + " os=" + info.getOSName() + " " + info.getOSVersion() + " language=" + info.getOSLanguage()
                + " country=" + info.getCountryCode() + " wifiMac=" + info.getWifiMac() + " cpu=" + info.getCpuType()
                + " totalMem=" + info.getTotalMem() + " availMem=" + info.getAvailMem() + " sim=" + info.isIsMobile()
                + " screen=" + info.getScreenWidth() + "x" + info.getScreenHeight() + " dpi=" + info.getDPI());
    }
}
