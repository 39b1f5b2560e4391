/*
 * Tests UtilityPlugin under Robolectric against MarketBillingService, which cancels purchases
 * until setPaid(true). setUp only creates the activity; started() brings it to resumed and runs
 * the main looper. Work queued on that looper, such as the service connection, broadcasts and
 * posted dialogs, happens only when answer() is called, so a test can check state both before and
 * after Google Play's answer. placeGooglePlay and answer are static so that the other tests can
 * reuse them.
 */
package com.example.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {
    private MarketBillingService mMarket;
    private ActivityController<UtilityPlugin> mController;

    /** Google Play's part: the billing stand-in, unpaid, is what binding to it connects. */
    public static MarketBillingService placeGooglePlay() throws Exception {
        MarketBillingService market = new MarketBillingService(RuntimeEnvironment.getApplication());
        // Binding to Google Play's package then connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), market);
        return market;
    }

    public static void answer() {
        // Runs the tasks queued on the main looper, including those queued while it runs, such as
        // the broadcasts a billing request sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        mMarket = placeGooglePlay();
        // Only created here; started() finishes the lifecycle, and
        // startRestoresUntilGooglePlayAnswers checks the state right after creation.
        mController = Robolectric.buildActivity(UtilityPlugin.class).create();
    }

    private UtilityPlugin started() {
        mController.start().resume();
        answer();
        return mController.get();
    }

    @Test
    public void startRestoresUntilGooglePlayAnswers() {
        // Before the looper runs, getRequest reads -1; one answer() brings it to 0.
        assertEquals(-1, UtilityPlugin.sInstance.getRequest());
        answer();
        assertEquals(0, UtilityPlugin.sInstance.getRequest());
    }

    @Test
    public void unpaidBuyIsCancelledAndASecondBuyWaits() {
        UtilityPlugin plugin = started();
        assertTrue(plugin.buy("gem"));
        // Reads -1 while the first purchase waits on Google Play, and a second buy during that
        // wait returns false.
        assertEquals(-1, plugin.getRequest());
        assertFalse(plugin.buy("gem"));
        answer();
        assertEquals(0, plugin.getRequest());
        // The unpaid service answers RESULT_USER_CANCELED, which the plugin reports as 2, as
        // googlePlayCodesAreMapped also shows.
        assertEquals(2, plugin.getResponseCode());
        assertEquals(2, plugin.getPurchaseState());
    }

    @Test
    public void paidBuyKeepsTheReceiptUntilConsumed() {
        UtilityPlugin plugin = started();
        assertEquals("", plugin.getSignedData());
        mMarket.setPaid(true);
        assertTrue(plugin.buy("gem"));
        answer();
        // -1 is the plugin's value for RESULT_OK.
        assertEquals(-1, plugin.getResponseCode());
        assertTrue(plugin.getReceipt().contains("\"productId\":\"gem\""));
        assertNotEquals("", plugin.getSignedData());
        plugin.consumeAll();
        assertEquals("", plugin.getReceipt());
        assertEquals("", plugin.getSignedData());
    }

    @Test
    public void resumeClosesAPendingBuyAsCancelled() {
        UtilityPlugin plugin = started();
        mMarket.setPaid(true);
        plugin.buy("gem");
        // No answer() runs here, so the 0 and 2 below come from pausing and resuming, not from
        // Google Play's broadcast.
        mController.pause().resume();
        assertEquals(0, plugin.getRequest());
        assertEquals(2, plugin.getResponseCode());
    }

    @Test
    public void destroyUnbindsGooglePlayAndKillsTheProcess() {
        started();
        mController.pause().stop().destroy();
        // Exactly one service connection was unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void clipboardGivesBackTheCopiedText() {
        UtilityPlugin plugin = started();
        // An empty clipboard reads as "".
        assertEquals("", plugin.getClipboard());
        plugin.copyClipboard("code-42");
        assertEquals("code-42", plugin.getClipboard());
    }

    @Test
    public void rogueOnlyWithTheSuperuserPackage() {
        UtilityPlugin plugin = started();
        assertFalse(plugin.isRogueDevice());
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "com.noshufou.android.su";
        // Installing a package with this name is what makes isRogueDevice true.
        shadowOf(plugin.getPackageManager()).installPackage(superuser);
        assertTrue(plugin.isRogueDevice());
    }

    @Test
    public void alertShowsTitleMessageAndOk() {
        UtilityPlugin plugin = started();
        // The first argument is the message and the second the title, as the assertions below
        // show.
        plugin.alert("Saved", "Info");
        answer();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Info", shadowOf(dialog).getTitle());
        assertEquals("Saved", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void endApplicationFinishes() {
        UtilityPlugin plugin = started();
        plugin.endApplication();
        assertTrue(plugin.isFinishing());
    }
}
