/*
 * Lets the user choose how long Wi-Fi stays on after the screen locks. It stores that choice as a
 * millisecond string in shared preferences and restarts the WifiController service so the service
 * reads the new value. onCreate writes a default of "0" on first run and starts the service, and
 * each button handler passes a fixed delay to updateService.
 */
package com.dravedex.wificontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity
{
    public static final String PREFS_NAME = "WifiControllerPrefsFile";
    public static final String PREF_DELAY_TIME = "pref_delayTime";

    public String delayTime;
    public SharedPreferences pref;
    public Intent controller;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        delayTime = pref.getString(PREF_DELAY_TIME, null);

        // On first run nothing is stored yet, so "0" (no delay) is committed before the service
        // starts and reads it.
        if (delayTime == null)
        {
            delayTime = "0";
            updateDelayTime(delayTime);
        }

        controller = new Intent(this, WifiController.class);
        startService(controller);
    }

    public void changeInstant(View view)
    {
        updateService("0");
    }

    public void changeTen(View view)
    {
        updateService("600000");
    }

    public void changeFive(View view)
    {
        updateService("300000");
    }

    public void changeTwo(View view)
    {
        updateService("120000");
    }

    public void changeDisable(View view)
    {
        // The service treats "-1" as leaving Wi-Fi alone on both lock and unlock.
        updateService("-1");
    }

    public void updateService(String updatedDelayTime)
    {
        // The service reads the delay only in its onCreate, so it is stopped, the new value is
        // committed, and then it is started again to pick that value up.
        stopService(controller);
        delayTime = updatedDelayTime;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_DELAY_TIME, delayTime).commit();
        controller = new Intent(this, WifiController.class);
        startService(controller);
    }

    public void updateDelayTime(String updatedDelayTime)
    {
        delayTime = updatedDelayTime;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_DELAY_TIME, delayTime).commit();
    }
}
