/*
 * Drives WifiController with screen-off and unlock broadcasts and checks the Wi-Fi state that the
 * Robolectric WifiManager reports. setUp sends AsyncTask work to a paused executor, marks the
 * keyguard secure, turns Wi-Fi on, launches MainActivity and builds the service it started. A test
 * that changes the delay through the activity must call followActivity next, so that the service
 * is rebuilt. send and runBackground both idle the main looper, so queued callbacks run before any
 * assertion.
 */
package com.dravedex.wificontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private MainActivity activity;
    private ServiceController<WifiController> service;

    @Before
    public void setUp()
    {
        // AsyncTask work waits on background until runBackground runs it, which lets a test check
        // the state between a broadcast and the switch.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The tests rely on a secure keyguard; withoutSecureKeyguardNothingChanges clears it to
        // show that the service then leaves Wi-Fi alone.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        wifi.setWifiEnabled(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        followActivity();
    }

    // Does what Android does after MainActivity's stopService and startService.
    private void followActivity()
    {
        // A recorded stop means the activity restarted the service, so the old instance is
        // destroyed before the new one is built.
        if (shadowOf(app).getNextStoppedService() != null)
            service.destroy();
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(WifiController.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void send(String action)
    {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runBackground()
    {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreenOffAndUnlockLeaveWifiAsItIs()
    {
        send(Intent.ACTION_SCREEN_OFF);
        runBackground();
        assertTrue(wifi.isWifiEnabled());

        // Wi-Fi is switched off by hand, so the check shows that unlock does not turn it back on.
        wifi.setWifiEnabled(false);
        send(Intent.ACTION_USER_PRESENT);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void screenOffSwitchesWifiOffAfterTheStoredDelay()
    {
        activity.changeTwo(null);
        followActivity();
        long before = SystemClock.uptimeMillis();

        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(wifi.isWifiEnabled());
        runBackground();

        assertFalse(wifi.isWifiEnabled());
        // The background run must move the uptime clock forward by at least the 120000 ms that
        // changeTwo stored, so the switch-off waited out the delay instead of firing at once.
        assertTrue(SystemClock.uptimeMillis() - before >= 120000);
    }

    @Test
    public void afterNeverIsChosenNoServiceSwitchesWifi()
    {
        activity.changeDisable(null);
        followActivity();

        assertScreenOffAndUnlockLeaveWifiAsItIs();
    }

    @Test
    public void unlockSwitchesWifiOnAndCancelsThePendingSwitchOff()
    {
        wifi.setWifiEnabled(false);
        send(Intent.ACTION_USER_PRESENT);
        assertTrue(wifi.isWifiEnabled());

        // An unlock that comes after screen off but before the background work runs must cancel
        // that work, so Wi-Fi is still on after runBackground.
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_USER_PRESENT);
        runBackground();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void withoutSecureKeyguardNothingChanges()
    {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);

        assertScreenOffAndUnlockLeaveWifiAsItIs();
    }
}
