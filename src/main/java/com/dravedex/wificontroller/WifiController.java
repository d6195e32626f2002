/*
 * A background service that turns Wi-Fi off some time after a secure lock screen appears and back
 * on when the user unlocks. onCreate loads the delay in milliseconds from the preferences
 * MainActivity writes and registers two receivers. On screen-off, wifiOff starts a pool task that
 * sleeps for the delay and then disables Wi-Fi on the main thread. On user-present, that task is
 * cancelled and wifiOn runs. The controllerEnabled and currentlySleeping fields carry state
 * between these callbacks, and a delay of "-1" makes both paths leave Wi-Fi unchanged.
 */
package com.dravedex.wificontroller;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

public class WifiController extends Service
{
    private WifiManager wifiManager;

    public static final String PREFS_NAME = "WifiControllerPrefsFile";
    public static final String PREF_DELAY_TIME = "pref_delayTime";

    /**
     * Set from delayTime just before Wi-Fi is switched, and false only for "-1"; disableWifi
     * checks it after the background sleep.
     */
    public boolean controllerEnabled;
    public String delayTime;
    public SharedPreferences pref;
    /**
     * Keeps repeated screen-off events before an unlock from starting more than one sleep task;
     * the unlock receiver resets it.
     */
    public boolean currentlySleeping = false;
    private AsyncTask sleepTask;
    private PhoneUnlockedReceiver phoneUnlockedReceiver;
    private PhoneLockedReceiver phoneLockedReceiver;

    public WifiController()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        delayTime = pref.getString(PREF_DELAY_TIME, null);
        if (String.valueOf(delayTime) == null)
        {
            delayTime = "0";
            updateDelayTime(delayTime);
        }
        phoneUnlockedReceiver = new PhoneUnlockedReceiver();
        registerReceiver(phoneUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        phoneLockedReceiver = new PhoneLockedReceiver();
        registerReceiver(phoneLockedReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy()
    {
        // Both receivers are registered in onCreate, so they are unregistered here whenever
        // MainActivity stops the service to apply a new delay.
        unregisterReceiver(phoneUnlockedReceiver);
        unregisterReceiver(phoneLockedReceiver);
        super.onDestroy();
    }

    protected void wifiOn()
    {
        wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled())
        {
            controllerEnabled = true;
            if (!delayTime.equals("-1"))
                controllerEnabled = true;
            else
                controllerEnabled = false;
            if (controllerEnabled)
            {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    protected void wifiOff()
    {
        if (!currentlySleeping)
        {
            currentlySleeping = true;
            wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);

            if (wifiManager.isWifiEnabled())
            {
                sleepTask = new AsyncTask<Void, Void, String>()
                {
                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                    }

                    @Override
                    protected String doInBackground(Void... voids)
                    {
                        controllerEnabled = true;
                        if (delayTime.equals("-1"))
                            controllerEnabled = false;
                        else
                        {
                            controllerEnabled = true;
                            // Blocks a pool thread for the delay; for example "300000" waits five
                            // minutes. SystemClock.sleep ignores interrupts, so cancel(true) does
                            // not end the wait early.
                            SystemClock.sleep(Integer.valueOf(delayTime));
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s)
                    {
                        super.onPostExecute(s);
                        // AsyncTask skips onPostExecute for a cancelled task, so an unlock during
                        // the delay keeps Wi-Fi on.
                        disableWifi();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void updateDelayTime(String updatedDelayTime)
    {
        delayTime = updatedDelayTime;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_DELAY_TIME, delayTime).commit();
    }

    public void disableWifi()
    {
        // wifiManager was assigned in wifiOff before the task started, so it is set by the time
        // this runs.
        if (controllerEnabled)
            wifiManager.setWifiEnabled(false);
    }

    protected class PhoneUnlockedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Clearing the flag lets the next lock start a fresh sleep task.
            currentlySleeping = false;
            // No task exists if the phone was never locked with Wi-Fi on
            if (sleepTask != null)
                sleepTask.cancel(true);
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure())
            {
                wifiOn();
            }
        }
    }

    protected class PhoneLockedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // ACTION_SCREEN_OFF fires on every screen-off, so this check restricts the behaviour
            // to devices with a secure lock, the same check the unlock receiver uses.
            if (keyguardManager.isKeyguardSecure())
            {
                wifiOff();
            }
        }
    }
}
