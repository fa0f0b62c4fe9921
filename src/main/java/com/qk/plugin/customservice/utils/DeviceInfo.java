/*
 * Collects device and system properties into one process-wide instance. The first getInstance call
 * runs the constructor, which loads a saved device id or computes one. It then snapshots model,
 * SDK level, language, SIM country, Wi-Fi MAC, CPU line, memory sizes, SIM readiness and screen
 * metrics. The id is an uppercase MD5 hex string over build fields, IMEI, Android ID and serial
 * number, and it is stored in the "qk_cs_sdk" preferences so it stays the same across launches.
 * Getters return the snapshot, and setters change the in-memory copy only.
 */
package com.qk.plugin.customservice.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceInfo {

    public static final String TAG = "qk.ad.sdk.di";
    /**
     * ctx is written by getInstance before construction and read by the constructor and
     * getWifiAddress, so it must be set before either runs.
     */
    private static DeviceInfo deviceInfo = null;
    private static Context ctx = null;
    // 设备id
    private String DeviceID = "";
    // 设备名称
    private String DeviceName = "";
    // 设备操作系统名称
    private String OSName = "";
    // 设备操作系统版本
    private String OSVersion = "";
    // 系统语言
    private String OSLanguage = "";
    // 运营商国家码
    private String CountryCode = "";
    // wifi地址
    private String WifiMac = "";
    // Android ID

    private String mAndroidId="";

    // CPU类型
    private String mCpuType = "";
    // 总内存容量
    private String mTotalMem = "";
    // 可用内存容量
    private String mAvailMem = "";
    // 是否手机
    private boolean IsMobile = false;
    // 设备屏幕宽度
    private int ScreenWidth = 0;
    // 设备屏幕高度
    private int ScreenHeight = 0;
    // 设备DPI
    private float DPI = 0;

    /**
     * Runs only through getInstance, which has set ctx. The id is generated only when none is
     * stored, and commit writes it synchronously before the other fields are read. Field
     * initializers run first, so mAndroidId is "" when the id generation calls getAndroidId.
     */
    private DeviceInfo() {
        SharedPreferences settings = ctx.getSharedPreferences("qk_cs_sdk", Context.MODE_PRIVATE);
        DeviceID = settings.getString("qk_cs_sdk_device_id", "");
        if (TextUtils.isEmpty(DeviceID)) {
            DeviceID = getDeviceUniqueId(ctx);
            setDeviceID(DeviceID);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("qk_cs_sdk_device_id", DeviceID);
            editor.commit();
        }
        DeviceName = Build.MODEL;
        OSName = "Android";
        OSVersion = String.valueOf(Build.VERSION.SDK_INT);
        OSLanguage = Locale.getDefault().getLanguage();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        CountryCode = tm.getSimCountryIso();
        WifiMac = getWifiAddress();
        mCpuType = readCpuType();
        mTotalMem = getTotalMemory(ctx);
        mAvailMem = getAvailMemory(ctx);
        // IsMobile depends only on the SIM state being READY, not on the kind of device.
        IsMobile = TelephonyManager.SIM_STATE_READY == tm.getSimState();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Width and height are in pixels of the default display, and DPI holds the density scale
        // factor, not dots per inch.
        display.getMetrics(metrics);
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;
        DPI = metrics.density;
    }

    /**
     * Every call stores the given context, but only the first call builds the snapshot, so later
     * contexts never refresh the fields.
     */
    public static DeviceInfo getInstance(Context context) {
        ctx = context;
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * 获取唯一机器码
     */
    private String getDeviceUniqueId(Context context) {
        // Returns null if MD5 is unavailable, before anything else is read.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        String m_szDevIDShort = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE
                + Build.DISPLAY + Build.ID + Build.MANUFACTURER;

        String deviceId = getDeviceIMEI(context);
        String androidId = getAndroidId(context);
        String m_szUniqueID = "";
        String serialnum = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The system property is read by reflection with "unknown" as the default. A
            // reflection failure leaves null, which becomes "null" below.
            serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception ignored) {
        }

        // 缺失的部分以 "null" 代替
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "null";
        }
        if (TextUtils.isEmpty(androidId)) {
            androidId = "null";
        }
        if (TextUtils.isEmpty(serialnum)) {
            serialnum = "null";
        }

        // Missing parts add the literal "null", so a device with no IMEI still hashes the build
        // fields, Android ID and serial number.
        m_szUniqueID = m_szDevIDShort + deviceId  + androidId + serialnum;

        md.update(m_szUniqueID.getBytes(), 0, m_szUniqueID.length());
        byte p_md5Data[] = md.digest();
        m_szUniqueID = new String();
        // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A becomes "0a".
        // Sixteen bytes give 32 characters, which are uppercased on return.
        for (int i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        return m_szUniqueID.toUpperCase(Locale.ENGLISH);
    }



    /**
     * 获取wifi网卡mac地址
     */
    private String getWifiAddress() {
        // Returns "" when the service is missing, the MAC is empty, or any call throws.
        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                String mac = info.getMacAddress();
                return TextUtils.isEmpty(mac) ? "" : info.getMacAddress();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * 获取CPU类型
     */
    public String readCpuType() {
        // Only the first line of /proc/cpuinfo is used: it is split on whitespace and the tokens
        // from index 2 on are rejoined with single spaces. For example "Processor : AArch64 rev 4"
        // gives "AArch64 rev 4". An IOException leaves "".
        String cpuType = "";
        String path = "/proc/cpuinfo";
        try {
            FileReader fr = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            String[] array = localBufferedReader.readLine().split("\\s+");
            for (int i = 2; i < array.length; i++) {
                cpuType = cpuType + array[i];
                if (i < array.length - 1) {
                    cpuType += " ";
                }
            }
            localBufferedReader.close();
        } catch (IOException e) {
        }
        return cpuType;
    }

    /**
     * 获取机器总内存
     */
    private String getTotalMemory(Context context) {
        // Uses the first line of /proc/meminfo, for example "MemTotal: 3809164 kB". The text
        // between ':' and the first 'k' is trimmed to 3809164, and integer division by 1024 gives
        // 3719. A parse or read failure leaves "0".
        String path = "/proc/meminfo";
        String line = "";
        long mTotal = 0;
        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader = new BufferedReader(new FileReader(path), 8);
            line = localBufferedReader.readLine();
            if (line != null) {
                try {
                    int begin = line.indexOf(':');
                    int end = line.indexOf('k');
                    line = line.substring(begin + 1, end).trim();
                    mTotal = Integer.parseInt(line) / 1024;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return String.valueOf(mTotal);
    }

    /**
     * 获取机器可用内存
     */
    public static String getAvailMemory(Context mContext) {
        // availMem is in bytes, and dividing by 1048576 truncates to whole MiB, so 1610612736
        // gives "1536". Any failure returns "0".
        long availMem = 0;
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            availMem = mi.availMem / (1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(availMem);
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getDeviceName() {

        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getOSName() {
        return OSName;
    }

    public void setOSName(String oSName) {
        OSName = oSName;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String oSVersion) {
        OSVersion = oSVersion;
    }

    public String getOSLanguage() {
        return OSLanguage;
    }

    public void setOSLanguage(String oSLanguage) {
        OSLanguage = oSLanguage;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public String getWifiMac() {
        return WifiMac;
    }

    public void setWifiMac(String wifiMac) {
        WifiMac = wifiMac;
    }

    public String getCpuType() {
        return mCpuType;
    }

    public void setCpuType(String cpuType) {
        mCpuType = cpuType;
    }

    public String getTotalMem() {
        return mTotalMem;
    }

    public void setTotalmem(String totalMem) {
        mTotalMem = totalMem;
    }

    public String getAvailMem() {
        return mAvailMem;
    }

    public void setAvailMem(String availMem) {
        mAvailMem = availMem;
    }

    /**
     * Returns the flag as the string "1" or "0" rather than a boolean.
     */
    public String isIsMobile() {
        return IsMobile ? "1" : "0";
    }

    public void setIsMobile(boolean isMobile) {
        IsMobile = isMobile;
    }

    public int getScreenWidth() {
        return ScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        ScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return ScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        ScreenHeight = screenHeight;
    }

    public float getDPI() {
        return DPI;
    }

    public void setDPI(float dPI) {
        DPI = dPI;
    }

    /**
     * Starts from the IMEI cached in preferences and then calls TelephonyManager.getDeviceId
     * through reflection. A non-empty live value replaces the cached one, and any non-empty result
     * is saved again. Any exception, such as a missing method or permission, returns the cached
     * value or "".
     */
    public String getDeviceIMEI(Context ctx) {
        try {
            String deviceId="";
            String imei="";
            SharedPreferences sp = ctx.getSharedPreferences("qk_cs_sdk", Context.MODE_PRIVATE);
            imei = sp.getString("qk_cs_sdk_imei", "");
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            Class clazz = tm.getClass();
            Method m = clazz.getMethod("getDeviceId");
            deviceId = (String)m.invoke(tm);  // 获得 手机IMEI号
            if(!TextUtils.isEmpty(deviceId)){
                imei = deviceId;
            }
            if (!TextUtils.isEmpty(imei)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("qk_cs_sdk_imei", imei);
                editor.commit();
            }
            Log.d(TAG, "qk imei:" + imei);
            return imei;
        } catch (Exception e) {
            return ctx.getSharedPreferences("qk_cs_sdk", Context.MODE_PRIVATE).getString("qk_cs_sdk_imei", "");
        }
    }


    /**
     * The value is cached in mAndroidId only after a non-empty read, so an empty result is looked
     * up again next time. A failing lookup returns "" without caching.
     */
    public String getAndroidId(Context ctx) {
        try {
            if (TextUtils.isEmpty(mAndroidId)) {
                mAndroidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return mAndroidId;
        } catch (Exception e) {
            return "";
        }
    }
}
