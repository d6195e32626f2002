/*
 * Checks MainActivity under Robolectric. Launching it must write delay "0" to its shared
 * preferences, lay out five buttons as the first child of the content view and start the
 * WifiController service. Clicking each button in turn must store that button's delay string, then
 * stop and start the service again.
 */
package com.dravedex.wificontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private String storedDelay()
    {
        // Reads the delay as the activity stored it, in private mode (0); null would mean nothing
        // was written.
        return app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString(MainActivity.PREF_DELAY_TIME, null);
    }

    @Test
    public void launchStoresNoDelayShowsFiveButtonsAndStartsTheService()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("0", storedDelay());
        // The buttons are expected as children of the first view under android.R.id.content, the
        // root of the activity's layout.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, buttons.getChildCount());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WifiController.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachButtonStoresItsDelayAndRestartsTheService()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Drops the start made at launch, so each click's restart is the next one recorded.
        shadowOf(app).clearStartedServices();
        // Expected value for each button in child order; the loop ties button i to delays[i].
        String[] delays = {"0", "120000", "300000", "600000", "-1"};

        for (int i = 0; i < delays.length; i++)
        {
            buttons.getChildAt(i).performClick();
            assertEquals(delays[i], storedDelay());
            // A restart shows up as a recorded stop followed by a recorded start.
            assertEquals(WifiController.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(WifiController.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
