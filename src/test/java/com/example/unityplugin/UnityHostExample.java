/*
 * Walks through a game session with UtilityPlugin under Robolectric, printing each result instead
 * of asserting it. Google Play's billing service is registered before the activity starts.
 * answer() follows each step whose result comes back through the main looper.
 */
package com.example.unityplugin;

import static com.example.unityplugin.UtilityPluginTest.answer;
import static com.example.unityplugin.UtilityPluginTest.placeGooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The hosts' part, as Unity and Google Play play it: Google Play's stand-in (unpaid), then
 * UtilityPlugin launched as the game's activity and called as the game's scripts call it.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Comes before the activity is built, so the billing service is registered by the time the
        // plugin binds.
        placeGooglePlay();
        Robolectric.buildActivity(UtilityPlugin.class).setup();
        answer();
        UtilityPlugin plugin = UtilityPlugin.sInstance;
        plugin.copyClipboard("hello from the game");
        System.out.println("getClipboard() = " + plugin.getClipboard());
        System.out.println("isRogueDevice() = " + plugin.isRogueDevice());
        // The request state is printed before Google Play's answer is delivered, then again after
        // answer().
        System.out.println("buy(\"gem\") = " + plugin.buy("gem") + ", getRequest() = " + plugin.getRequest());
        answer();
        System.out.println("after Google Play's answer: getRequest() = " + plugin.getRequest()
                + ", getResponseCode() = " + plugin.getResponseCode()
                + ", getPurchaseState() = " + plugin.getPurchaseState());
        System.out.println("getReceipt() = \"" + plugin.getReceipt() + "\", getSignedData() = \""
                + plugin.getSignedData() + "\"");
        plugin.alert("Thanks for playing", "Notice");
        answer();
        // Reads the latest dialog Robolectric recorded.
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("alert shows: " + dialog.getTitle() + " / " + dialog.getMessage());
        plugin.endApplication();
        System.out.println("endApplication(): isFinishing() = " + plugin.isFinishing());
    }
}
