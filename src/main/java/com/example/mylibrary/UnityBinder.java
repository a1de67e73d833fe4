/*
 * Static entry points that Unity calls to reach Android. Each one starts MainActivity from the
 * stored activity with a "Func" extra, plus an "InAppNum" code for purchases. MainActivity reports
 * back through InitAddon, PlusHint or its own UnitySendMessage calls. InitPlugin must run first,
 * because it stores the activity that the other launchers and version helpers dereference. The
 * version helpers read the installed versionName and scrape the store listing page for the
 * published version.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnityBinder {

    public static String TAG = "EDITPLUGIN";

    /**
     * Stores the Unity activity for later calls and launches MainActivity, which answers with
     * OnInitPlugins through InitAddon.
     */
    public static void InitPlugin(Activity activity) {
        Log.d(TAG, "InitPlugin");
        mAactivity = activity;
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "InitPlugin");
        mAactivity.startActivity(intent);
    }

    public static void InitAddon() {
        Log.d(TAG, "InitPlugin InitAddon");
        UnityPlayer.UnitySendMessage("PluginManager", "OnInitPlugins", "SUCCESS!");
    }

    public static String getMessage() {
        return "Edith Plugins - Unity Binder Event";
    }


    /**
     * Assigned only in InitPlugin and null until then; getAppVersion, getMarketVersionFast,
     * OpenGallery and the InApp launchers all dereference it.
     */
    public static Activity mAactivity;
    public static String mStoreUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Falls back to "0.0.0" when the package manager does not know this package name.
     */
    public static String getAppVersion() {
        String device_version = "0.0.0";
        try {
            device_version = mAactivity.getPackageManager().getPackageInfo(mAactivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return device_version;
    }

    public static void CheckUpdate() {
        getAppVersion();
        getMarketVersionFast();
    }

    /**
     * Fetches the store listing for this package and extracts the text after the softwareVersion
     * marker. It returns "0.0.0" on any exception, including connect or read timeouts after 5
     * seconds each. It returns null when the response was not HTTP 200, since the body then stays
     * empty, or when the marker is absent.
     */
    public static String getMarketVersionFast() {
        //스토어 버전 가져오는부분
        String packageName = mAactivity.getPackageName();

        String mData = "";
        String mVer = null;
        try {
            URL mUrl = new URL(mStoreUrl + packageName);
            HttpURLConnection mConnection = (HttpURLConnection) mUrl.openConnection();

            if (mConnection == null)
                return "0.0.0";

            mConnection.setConnectTimeout(5000);
            mConnection.setReadTimeout(5000);
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(false);

            if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader mReader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                while (true) {
                    String line = mReader.readLine();
                    if (line == null)
                        break;
                    mData += line;
                }

                mReader.close();
            }

            mConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0";
        }

        String startToken = "softwareVersion\">";
        String endToken = "<";
        int index = mData.indexOf(startToken);

        if (index == -1) {
            mVer = null;
        } else {

            // Takes a 100-character window after the marker and cuts it at the first '<'. Example:
            // softwareVersion"> 1.4.2 </div> yields " 1.4.2 ", which trims to 1.4.2.
            mVer = mData.substring(index + startToken.length(), index + startToken.length() + 100);
            mVer = mVer.substring(0, mVer.indexOf(endToken)).trim();

        }

        return mVer;
    }


    /**
     * The chosen image's file path comes back to Unity as OnImageResult on the EdithPlugins
     * object.
     */
    public static void OpenGallery() {
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "OpenGallery");
        mAactivity.startActivity(intent);
    }

    // 인앱 테스트 Method
    public static void InAppTest() {
        // Follows the same billing path as InApp01, because MainActivity treats Func InAppTest
        // like InApp and the code here is fixed to In01.
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func", "InAppTest");
        intent.putExtra("InAppNum", "In01");
        mAactivity.startActivity(intent);
    }

    // 인앱호출
    public static void InApp01() {
        // The codes In01 to In04 select SKU_ID1 to SKU_ID4 in MainActivity's inventory and
        // purchase listeners.
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "InApp");
        intent.putExtra("InAppNum" , "In01");
        mAactivity.startActivity(intent);
    }
    public static void InApp02() {
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "InApp");
        intent.putExtra("InAppNum" , "In02");
        mAactivity.startActivity(intent);
    }
    public static void InApp03() {
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "InApp");
        intent.putExtra("InAppNum" , "In03");
        mAactivity.startActivity(intent);
    }
    public static void InApp04() {
        Intent intent = new Intent(mAactivity , MainActivity.class);
        intent.putExtra("Func" , "InApp");
        intent.putExtra("InAppNum" , "In04");
        mAactivity.startActivity(intent);
    }


    /**
     * Called from the purchase listener with the bought item's code, In01 to In04, which Unity
     * receives as InAppPlusHint on PluginManager.
     */
    public static void PlusHint(String strInappName){
        // 구매한 인앱 번호를 Unity 쪽에 전달한다.
        UnityPlayer.UnitySendMessage("PluginManager", "InAppPlusHint", strInappName);
    }

}
