/*
 * Bridges a WebView page to native code: the page calls callAndroidFunction with a JSON string
 * whose "action" picks either an EventBus post or a direct native call. Each post carries a
 * numeric code and an optional payload for subscribers to act on. Query actions return a value
 * (network class, version code, cache size) to JavaScript, and other actions return "1" on success
 * or "0" when parsing or handling throws. Downloads go through DownloadManager into a per-app
 * folder. A receiver registered in the constructor reacts to each completed download by opening
 * the saved file with a view intent.
 */
package com.qk.plugin.customservice.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.EventCenter;
import com.qk.plugin.customservice.utils.FileUtil;
import com.qk.plugin.customservice.utils.GBUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Every instance registers its own completion receiver in the constructor, so the number of live
 * instances decides how many times a finished download is handled.
 */
public class QKJS_JAVA {
    private Context mContext;
    private final WebView webview;



    public QKJS_JAVA(Context context, WebView webview){

        mContext = context;
        this.webview = webview;
        // The filter matches only DownloadManager completion broadcasts. The registerReceiver
        // overload that takes an export flag exists only from API 33, so older versions use the
        // two-argument form.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(new DownloadCompleteReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(new DownloadCompleteReceiver(), filter);
        }
    }


    /**
     * Page script can call only methods carrying this annotation, and the WebView invokes them on
     * its own background thread rather than the main thread.
     */
    @JavascriptInterface
    public String callAndroidFunction(String str){// params为JS传来的数据

        try {
            // The argument must be a JSON object string, and malformed input throws here, which
            // ends in "0". For example {"action":"pageLoaded"} posts code 161 with an empty
            // payload and returns "1".
            JSONObject params = new JSONObject(str);
            String action = params.optString("action");
            Log.e("qk.cs", "action is: " + action );
            Log.e("qk.cs", "params is: " + str );
            // An unknown or missing action matches no case and still returns "1". Some actions
            // read their payload from "params" and others from "data". optJSONObject gives null
            // for a missing key, so a "data" action that calls a method on it throws, and the
            // catch below returns "0".
            switch (action){
                case "closeService":
                    EventBus.getDefault().post(new EventCenter<String>("", 174));
                    break;
                case "selectImage":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("params"), 175));
                    break;
                case "callCamera":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("params"), 162));
                    break;
                case "setActionBarColor":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("params"), 166));
                    break;
                case "setNavigationBarColor":
                    EventBus.getDefault().post(new EventCenter<String>("", 167));
                    break;
                case "pageLoaded":
                    EventBus.getDefault().post(new EventCenter<String>("", 161));
                    break;
                case "showSoftInput":
                    EventBus.getDefault().post(new EventCenter<String>("", 164));
                    break;
                case "hideSoftInput":
                    EventBus.getDefault().post(new EventCenter<String>("", 165));
                    break;
                case "copyText":
                    // copyText is the only post that passes the whole request object instead of a
                    // nested payload.
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params, 168));
                    break;
                // Both action spellings post the same code, 169.
                case "clearCache":
                case "clearWebViewCache":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("params"), 169));
                    break;
                // The result is the decimal string of 0 (no connection or other network kind), 5
                // (Wi-Fi) or the mobile class from getNetWorkClass.
                case "getNetType":
                    return Integer.toString(getNetWorkStatus(mContext));
                case "getVersion":
                    return getLocalVersion(mContext);
                case "getWebViewCacheSize":
                    // A failure in the cache-size lookup returns "0" here instead of reaching the
                    // outer catch. The size is computed twice, once for the log and once for the
                    // returned string.
                    try {
                        Log.e("gamebox", "cacheSize" + GBUtils.getTotalCacheSize(mContext));
                        return GBUtils.getTotalCacheSize(mContext) + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "0";
                    }
                case "showNotification":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("params"), 170));
                    break;
                // Exceptions from downLoadFile are rethrown, including the
                // IllegalArgumentException for a file name that leaves the download folder, so
                // they end in "0" here.
                case "downloadFile":
                    JSONObject data = params.optJSONObject("data");
                    downLoadFile(mContext, data.optString("url"), data.optString("MimeType"), data.optString("Title"), data.optString("Description"));
                    break;
                case "QQ_joinGroup":
                    String key = params.optJSONObject("data").optString("key");
                    joinQQGroup(mContext, key);
                    break;
                // pushMessage posts its payload under 171 and then posts true under 178, the same
                // code that showFloatPoint uses.
                case "pushMessage":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("data"), 171));
                    EventBus.getDefault().post(new EventCenter<Boolean>(true, 178));
                    break;
                case "showFloat":
                    EventBus.getDefault().post(new EventCenter<JSONObject>(params.optJSONObject("data"), 176));
                    break;
                case "hideFloat":
                    EventBus.getDefault().post(new EventCenter<String>("", 177));
                    break;
                case "showFloatPoint":
                    // optBoolean yields false when "show" is absent or not a boolean.
                    boolean show = params.optJSONObject("data").optBoolean("show");
                    EventBus.getDefault().post(new EventCenter<Boolean>(show, 178));
                    break;
                case "openUrl":
                    // The URL sits one level deeper, under "data" inside "data", as in
                    // {"action":"openUrl","data":{"data":"..."}}.
                    String url = params.optJSONObject("data").optString("data");
                    EventBus.getDefault().post(new EventCenter<String>(url, 180));
                    break;
                case "qrcode":
                    EventBus.getDefault().post(new EventCenter<String>("", 181));
                    break;
                case "setBottomViewColor":
                    EventBus.getDefault().post(new EventCenter<String>(params.optJSONObject("data").toString(), 183));
                    break;
                case "playSound":
                    String sound = params.optJSONObject("data").optString("data");
                    EventBus.getDefault().post(new EventCenter<String>(sound, 184));
                    break;
                case "showWaitPage":
                    EventBus.getDefault().post(new EventCenter<String>("", 185));
                    break;
                case "setMedia":
                    EventBus.getDefault().post(new EventCenter<String>(params.optJSONObject("data").toString(), 186));
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
            return "0";
        }

        return "1";
    }
    /**
     * Appends key unchanged to a fixed URI and starts a view intent for it only when the package
     * com.tencent.mobileqq is installed. Returns true only when startActivity did not throw. The
     * QQ_joinGroup action ignores the result.
     */
    public boolean joinQQGroup(Context context, String key) {
        if (checkApkExist(context, "com.tencent.mobileqq")) {
            Intent intent = new Intent();
            String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key;
            intent.setData(Uri.parse(url));
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // 未安装手Q或安装的版本不支持
                return false;
            }
        }
        return false;
    }

    /**
     * Presence test: getApplicationInfo either succeeds or throws NameNotFoundException. The
     * GET_UNINSTALLED_PACKAGES flag also matches packages removed with their data kept. A null or
     * empty name returns false without a lookup.
     */
    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the int versionCode of the app's own package. If the lookup fails, the string is "0".
     */
    public String getLocalVersion(Context ctx) {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Integer.toString(localVersion);
    }


    /**
     * Only a connected active network counts. A connected network that is neither Wi-Fi nor
     * mobile, such as Ethernet, also returns 0.
     */
    public int getNetWorkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int netType = 0;
        if (networkInfo != null && networkInfo.isConnected()) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 5;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                netType = getNetWorkClass(context);
            }
        }
        return netType;
    }

    /**
     * Buckets the radio technology: the GPRS, EDGE, CDMA, 1xRTT and iDEN group gives 2, the UMTS,
     * EVDO, HSPA and eHRPD group gives 3, and LTE gives 4. Any other value, including unknown and
     * newer types, gives 6. For example NETWORK_TYPE_HSPAP returns 3.
     */
    public int getNetWorkClass(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 6;
        }
    }
    /**
     * The text after the last "/" becomes the file name, so ".../files/game.apk" is saved as
     * game.apk, and any query string after that slash stays in the name. Title, description and
     * MIME type come straight from the page and are empty strings when the keys are missing.
     */
    private void downLoadFile(Context context, String url, String mimeType, String title, String description) {

        try {
            String subPath = url.substring(url.lastIndexOf("/") + 1);
            Uri uri = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // 设置下载路径和文件名
            Uri destination = getDownloadPath(context, subPath);
            // getDownloadPath has already thrown for a name that escapes the folder, so in that
            // case nothing is logged or queued.
            Log.e("path", destination.toString());
            request.setDestinationUri(destination);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(title);
            request.setDescription(description);
            request.setMimeType(mimeType);
            // The download id returned by enqueue is not kept. The receiver finds the download
            // through the id extra on the completion broadcast instead.
            downloadManager.enqueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrowing hands the failure to callAndroidFunction, which turns it into "0".
            throw ex;
        }
    }

    /**
     * Below API 23 it starts a view intent for the DownloadManager URI typed as an APK, and
     * setDataAndType supersedes the separate setType and setData calls before it. From API 23 on
     * it opens the local file path through openFile, which picks the type from the extension. It
     * does nothing if that file does not exist.
     */
    private void installAPK(Uri apk, Context context, String filePath) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);


            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            intent.setData(apk);

            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            File file = new File(filePath);
            String fileAbsolutePath = FileUtil.getFilePathFromURI(context, apk);
            Log.e("fileAbsolutePath", fileAbsolutePath);
            if (file.exists()) {
                openFile(file, context);
            }
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context such as the
     * receiver's. A failure to start, for example when no app handles the type, is caught and only
     * logged.
     */
    public void openFile(File mFile, Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = getMIMEType(mFile);
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(mFile), type);
        // 跳转
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes the lowercase text after the last dot, so "Game.APK" gives "apk". A name with no dot
     * makes lastIndexOf return -1, and the whole name is used. Unknown extensions map to null.
     */
    public String getMIMEType(File f) {
        String name = f.getName();
        String extension = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Uses a folder named by getAppName at the external storage root when storage is mounted, and
     * the app's internal files directory otherwise. Creates the folder if it is missing, without
     * checking the mkdirs result, then checks that the joined file stays inside it.
     */
    private Uri getDownloadPath(Context context, String subPath) {


        File folder;

        // 判断sdk是否可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 所有的文件都存放在一个统一的文件夹中
            folder = new File(Environment.getExternalStorageDirectory(), getAppName(context));
        } else {//SDK不可用，将文件存放在随APK而安装的路径下
            folder = context.getApplicationContext().getFilesDir();
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // 加上指定的文件名，组装成完整路径
        File saveFile = new File(folder, subPath);
        // For example subPath "../x.apk" resolves above the folder and is rejected with
        // IllegalArgumentException.
        if (!isInsideFolder(folder, saveFile)) {
            throw new IllegalArgumentException("Invalid file name: " + subPath);
        }


        return Uri.fromFile(saveFile);

    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Adding a trailing separator to
     * the base stops a sibling such as ".../quick_App2/f" from matching the base ".../quick_App".
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Non-static inner class, so onReceive can call installAPK on the enclosing instance.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * downloadId is -1 when the extra is missing. getUriForDownloadedFile is null for an
         * unknown or unsuccessful download, and then nothing happens.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (dm.getUriForDownloadedFile(downloadId) != null) {
                    Uri uri = dm.getUriForDownloadedFile(downloadId);
                    Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                    // The local path comes from COLUMN_LOCAL_URI. With no matching row it is "",
                    // so on API 23 and above installAPK's existence check fails and nothing opens.
                    String filePath = cursor.moveToFirst() ? Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath() : "";
                    cursor.close();
                    installAPK(uri, context, filePath);
                }

            }
        }
    }

    /**
     * Prefixes the app label with "quick_", so label "Demo" gives "quick_Demo". Any lookup failure
     * gives "quick_service". The result names the download folder.
     */
    private static String getAppName(Context context) {
        String app = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            app = app + appInfo.loadLabel(context.getPackageManager());
            app = "quick_" + app;
        } catch (Exception e) {
            e.printStackTrace();
            app = "quick_service";
        }
        return app;
    }


}
