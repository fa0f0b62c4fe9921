/*
 * Unit tests for the bridge. Each sends a JSON message through callAndroidFunction and checks the
 * returned string, the EventCenter events collected by onEvent, or side effects recorded by
 * Robolectric shadows. setUp builds a fresh activity, WebView and bridge for every test and
 * registers on the default EventBus, which is a process-wide singleton. tearDown unregisters, so a
 * finished test instance stops collecting events meant for the next one.
 */
package com.qk.plugin.customservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.EventCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QKJS_JAVATest {

    /**
     * Filled in posting order. The asserts that run right after each callAndroidFunction rely on
     * EventBus delivering on the posting thread.
     */
    private final List<EventCenter<?>> events = new ArrayList<>();
    private Activity activity;
    private QKJS_JAVA page;

    @Subscribe
    public void onEvent(EventCenter<?> event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Mounted so the external cache directory counts toward the cache size and downloads can
        // target external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        webView.addJavascriptInterface(new QKJS_JAVA(activity, webView), "QKJS_JAVA");
        page = (QKJS_JAVA) shadowOf(webView).getJavascriptInterface("QKJS_JAVA");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void relaysCommandsAsEvents() throws Exception {
        // Four messages give five events. closeService posts empty data, setActionBarColor posts
        // its params object and pushMessage posts its data object. openUrl posts two events: code
        // 178 with true, then 180 with the URL.
        assertEquals("1", page.callAndroidFunction("{\"action\":\"closeService\"}"));
        assertEquals("1", page.callAndroidFunction("{\"action\":\"setActionBarColor\",\"params\":{\"color\":\"#ff0000\"}}"));
        assertEquals("1", page.callAndroidFunction("{\"action\":\"pushMessage\",\"data\":{\"msg\":\"hi\"}}"));
        assertEquals("1", page.callAndroidFunction("{\"action\":\"openUrl\",\"data\":{\"data\":\"http://localhost/\"}}"));
        assertEquals(5, events.size());
        assertEquals(174, events.get(0).getEventCode());
        assertEquals("", events.get(0).getData());
        assertEquals(166, events.get(1).getEventCode());
        assertEquals("{\"color\":\"#ff0000\"}", events.get(1).getData().toString());
        assertEquals(171, events.get(2).getEventCode());
        assertEquals("hi", ((org.json.JSONObject) events.get(2).getData()).getString("msg"));
        assertEquals(178, events.get(3).getEventCode());
        assertEquals(true, events.get(3).getData());
        assertEquals(180, events.get(4).getEventCode());
        assertEquals("http://localhost/", events.get(4).getData());
    }

    @Test
    public void netTypeFollowsTheActiveNetwork() {
        // Granted first because the mobile cases read the telephony network type.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Expected answers: no active network gives 0, Wi-Fi gives 5, mobile with LTE gives 4, and
        // mobile with an unknown subtype gives 6.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", page.callAndroidFunction("{\"action\":\"getNetType\"}"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("5", page.callAndroidFunction("{\"action\":\"getNetType\"}"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4", page.callAndroidFunction("{\"action\":\"getNetType\"}"));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals("6", page.callAndroidFunction("{\"action\":\"getNetType\"}"));
    }

    @Test
    public void versionComesFromTheManifest() {
        assertEquals("3", page.callAndroidFunction("{\"action\":\"getVersion\"}"));
    }

    @Test
    public void cacheSizeCountsFilesUnderTheCacheDirs() throws Exception {
        // 100 bytes in a subfolder of the internal cache plus 20 bytes in the external cache give
        // 120. This checks both the recursion and the external branch of GBUtils.
        File dir = new File(activity.getCacheDir(), "webview");
        dir.mkdirs();
        Files.write(new File(dir, "a").toPath(), new byte[100]);
        Files.write(new File(activity.getExternalCacheDir(), "b").toPath(), new byte[20]);
        assertEquals("120", page.callAndroidFunction("{\"action\":\"getWebViewCacheSize\"}"));
    }

    @Test
    public void downloadGoesToTheAppFolderAndOpensWhenComplete() throws Exception {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // A valid download answers 1 and queues one request carrying the title, description and
        // MIME type from the data object.
        assertEquals("1", page.callAndroidFunction("{\"action\":\"downloadFile\",\"data\":{\"url\":\"http://localhost/a/app.apk\","
                + "\"MimeType\":\"application/vnd.android.package-archive\",\"Title\":\"App\",\"Description\":\"new app\"}}"));
        // A URL whose last segment is .. must not add a request, so the count stays 1; the answer
        // to this call is not checked.
        page.callAndroidFunction("{\"action\":\"downloadFile\",\"data\":{\"url\":\"http://localhost/a/..\"}}");
        assertEquals(1, shadowDm.getRequestCount());
        DownloadManager.Request request = shadowDm.getRequest(0);
        // The file name is the URL's last segment, placed in a fixed folder on external storage.
        File expected = new File(Environment.getExternalStorageDirectory(), "quick_CustomService/app.apk");
        assertEquals(Uri.fromFile(expected), shadowOf(request).getDestination());
        assertEquals("App", shadowOf(request).getTitle().toString());
        assertEquals("new app", shadowOf(request).getDescription().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType().toString());
        // Only the Wi-Fi bit is checked; other allowed network types may also be set.
        assertTrue((shadowOf(request).getAllowedNetworkTypes() & DownloadManager.Request.NETWORK_WIFI) != 0);

        // Plays the system's part: the file exists, the request is marked successful, and
        // completion is broadcast for id 0, the first id the shadow assigns.
        Files.write(expected.toPath(), new byte[1]);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Idling runs the completion receiver, which must open the file with ACTION_VIEW and the
        // request's MIME type.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(expected), opened.getData());
        assertEquals("application/vnd.android.package-archive", opened.getType());
    }

    @Test
    public void joinsQQGroupOnlyWhenQQIsInstalled() {
        String join = "{\"action\":\"QQ_joinGroup\",\"data\":{\"key\":\"k123\"}}";
        // Without the package installed, the call still answers 1 but starts nothing.
        assertEquals("1", page.callAndroidFunction(join));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        page.callAndroidFunction(join);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The key travels URL-encoded in the query, so k=k123 appears as k%3Dk123.
        assertTrue(started.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        assertTrue(started.getDataString().endsWith("k%3Dk123"));
    }

    @Test
    public void malformedMessagesAnswerZero() {
        // Unparseable JSON and a missing data object both answer 0 and post no event.
        assertEquals("0", page.callAndroidFunction("not json"));
        assertEquals("0", page.callAndroidFunction("{\"action\":\"QQ_joinGroup\"}"));
        assertTrue(events.isEmpty());
    }
}
