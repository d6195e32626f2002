/*
 * Prints, rather than asserts, what a launch produces: the action bar title, each button's label,
 * and the delayTime of the WifiController that MainActivity starts.
 */
package com.dravedex.wificontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, its host here: the launcher activity, then the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++)
            System.out.println("Button: " + ((Button) buttons.getChildAt(i)).getText());
        // Reuses the intent the activity sent, so the service is built from the same intent.
        Intent started = shadowOf(activity).getNextStartedService();
        // Only create() runs here, and onStartCommand is never called.
        WifiController service = Robolectric.buildService(WifiController.class, started).create().get();
        System.out.println("Service running: " + service.getClass().getName() + ", delay " + service.delayTime);
    }
}
