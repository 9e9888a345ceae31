/*
 * Hosts the Unity player activity and adds device helpers for clipboard copy, local notifications,
 * the signing-key hash, root checks, network type, free storage, toasts and logging. Local
 * notifications are scheduled through AlarmManager as broadcasts to LocalNotification, which
 * receives them later and posts them. The signing-key hash is computed once in onCreate into a
 * static field that GetKeyHash returns, so it is empty until onCreate has run. Immersive
 * full-screen flags are applied on create, on resume, on regaining focus, through HideSoftKey, and
 * whenever the system UI visibility changes.
 */
package com.belvovo.frgem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belvovo.frgem.LocalNoti.LocalNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends UnityPlayerActivity {

    public final String LOG_TAG = "FriendsGem";
    public final String UNITY_PREFAB = "NativePluginConnector";

    /**
     * Holds the Base64 SHA-1 hash of the signing certificate, and stays empty if the package
     * lookup or the digest fails.
     */
    static String KeyHash = "";

    public boolean isLootingPhone = false;

    private int originalVolume = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupMainWindowDisplayMode();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.belvovo.frgem",
                    PackageManager.GET_SIGNATURES
            );
            // With several signatures each one overwrites KeyHash, so the last one's hash is kept,
            // and Base64.DEFAULT wraps lines, so the string ends with a newline.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        setupMainWindowDisplayMode();
    }

    public void SetClipboard(String strMsg_) {

        Log.d(LOG_TAG, "native SetClipboard : " + strMsg_);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", strMsg_);
        clipboard.setPrimaryClip(clip);
    }

    public void SendLocalNotification(int nTime_, int id_, String strName_, String strTitle_, String strLabel_){

        Log.d(LOG_TAG, "native SendLocalNotification" + " nTime_ : " + nTime_ + ", id_ : " + id_ + ", strName_ : "+ strName_ + ", strTitle_ :" + strTitle_ + ", strLabel_ : " + strLabel_);

        // nTime_ is in seconds, and multiplying by 1000L makes the product a long so large values
        // cannot overflow int; for example 60 gives now plus 60000 ms.
        long triggerTime = System.currentTimeMillis() + (nTime_ * 1000L);

        Intent alarmIntent = new Intent(UnityPlayer.currentActivity, LocalNotification.class);
        alarmIntent.putExtra("id", id_);
        alarmIntent.putExtra("name", strName_);
        alarmIntent.putExtra("title", strTitle_);
        alarmIntent.putExtra("label", strLabel_);

        // The request code id_ keys the alarm, so scheduling again with the same id replaces the
        // earlier alarm's time and extras instead of adding a second one.
        PendingIntent senderIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id_, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // This picks the most exact alarm the OS level allows: Marshmallow and later fire even
        // while the device is idle, KitKat uses setExact to avoid batching, and older versions use
        // set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, senderIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, senderIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, senderIntent);
        }
    }

    public void CancelLocalNotification(int id_) {
        Log.d(LOG_TAG, "native CancelLocalNotification id_ : " + id_);

        AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        // No extras are needed to cancel, because PendingIntent matching ignores extras, so the
        // same receiver class and request code id_ find the alarm that SendLocalNotification set.
        Intent pushIntent = new Intent(UnityPlayer.currentActivity, LocalNotification.class);

        PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id_, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(sender);
    }

    public String GetKeyHash() {
        return KeyHash;
    }

    //---------------------------- Check Looting Phone ---------------------------------------------
    public boolean IsLootingPhone() {
        // Launching su is tried first, and the file checks run only when it fails.
        boolean rooted = false;

        try {
            // Launching su succeeds only when an su binary can be run. Otherwise exec throws, and
            // the file checks below decide. The launched process is destroyed at once.
            Runtime.getRuntime().exec("su").destroy();
            rooted = true;
        } catch (Exception e) {
        }

        if (rooted == false)
            rooted = checkRootingFiles(createFiles(RootFilesPath));

        return rooted;
    }

    public static final String ROOT_PATH = Environment
            .getExternalStorageDirectory() + "";
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    public String[] RootFilesPath = { ROOT_PATH + ROOTING_PATH_1,
            ROOT_PATH + ROOTING_PATH_2, ROOT_PATH + ROOTING_PATH_3,
            ROOT_PATH + ROOTING_PATH_4 };

    private File[] createFiles(String[] filesPath) {
        File[] files = new File[filesPath.length];
        for (int i = 0; i < filesPath.length; i++) {
            files[i] = new File(filesPath[i]);
        }

        return files;
    }

    /**
     * Returns true at the first entry that exists as a regular file. Null entries, missing paths
     * and directories are skipped, and an empty array gives false.
     */
    private boolean checkRootingFiles(File... files) {
        for (File file : files) {
            if (file == null || !file.exists() || !file.isFile()) {
                continue;
            }

            return true;
        }

        return false;
    }

    public int getNetwork() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // No active network, or one that is not connected, gives 0, a connected Wi-Fi network
        // gives 1, and any other connected type gives 2.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;                   //Network Connection None
        }

        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;                   //Network Type Wifi
        }

        return 2;       //Any other connected network type
    }

    // Refreshes the data partition stats and reports the bytes available, or -1 when StatFs fails
    public long getInternalAvailableSpace() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            stat.restat(Environment.getDataDirectory().getPath());
            // The block count is cast to long before multiplying so the product cannot overflow
            // int; for example 2,000,000 blocks of 4096 bytes give 8,192,000,000.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void showToastMessage(final String str)
    {
        // This shows the toast for the short duration, using the application context.
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
    //---------------------------- Check Looting Phone ---------------------------------------------



    //---------------------------- Screen Control --------------------------------------------------
    private void setupMainWindowDisplayMode(){
        // Applies the flags now and sets a listener on the decor view that reapplies them whenever
        // the visibility changes, so bars the user swipes in are hidden again. Each call replaces
        // the previously set listener.
        setSystemUiVisibilityMode().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied only when focus is regained, for example after a dialog or the
        // notification shade closes.
        if(hasFocus) {
            Log.d("HideSoftKey","HideSoftKey : 3");
            setupMainWindowDisplayMode();
        }
    }

    private View setSystemUiVisibilityMode(){
        Log.d(LOG_TAG, "setSystemUiVisibilityMode");

        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets the user swipe the bars in for a moment without clearing the hide
        // flags. The LAYOUT flags keep content laid out full screen, so the view does not jump
        // when the bars appear.
        int options = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(options);

        // The decor view is returned so setupMainWindowDisplayMode can attach its listener to the
        // same view.
        return decorView;
    }
    //---------------------------- Screen Control --------------------------------------------------

    public void UnityLog(String msg)
    {
        Log.d(LOG_TAG,msg);
    }

    public void HideSoftKey() {
        // runOnUiThread makes the view changes run on the UI thread, whichever thread calls
        // HideSoftKey.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupMainWindowDisplayMode();
            }
        });
    }


}
