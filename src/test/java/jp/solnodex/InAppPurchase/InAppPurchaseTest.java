/*
 * Tests the InAppPurchase wrapper on a started UtilityPlugin, with the billing service set up by
 * placeGooglePlay. setUp creates the wrapper on the plugin and runs the looper. Each test then
 * drives purchases or restores and checks the values the wrapper reports after answer().
 */
package jp.solnodex.InAppPurchase;

import static com.example.unityplugin.UtilityPluginTest.answer;
import static com.example.unityplugin.UtilityPluginTest.placeGooglePlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.vending.billing.MarketBillingService;
import com.example.unityplugin.UtilityPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private MarketBillingService mMarket;
    private UtilityPlugin mPlugin;
    private InAppPurchase mInAppPurchase;

    @Before
    public void setUp() throws Exception {
        mMarket = placeGooglePlay();
        mPlugin = Robolectric.buildActivity(UtilityPlugin.class).setup().get();
        mInAppPurchase = new InAppPurchase();
        mInAppPurchase.Create(mPlugin);
        answer();
    }

    @Test
    public void googlePlayCodesAreMapped() {
        // Indexed by ResponseCode ordinal: RESULT_OK gives -1, USER_CANCELED 2,
        // SERVICE_UNAVAILABLE 3, BILLING_UNAVAILABLE 4, ITEM_UNAVAILABLE 3, DEVELOPER_ERROR 1 and
        // RESULT_ERROR 0.
        int[] expected = {-1, 2, 3, 4, 3, 1, 0};
        for (Consts.ResponseCode code : Consts.ResponseCode.values()) {
            // The cast picks the RequestPurchase overload; calling ResponseHandler directly skips
            // Google Play.
            ResponseHandler.responseCodeReceived((BillingService.RequestPurchase) null, code);
            answer();
            assertEquals(code.name(), expected[code.ordinal()], mInAppPurchase.GetResponseCode());
        }
    }

    @Test
    public void subscriptionBuyCarriesItsPayload() {
        assertTrue(mInAppPurchase.isAvaliable());
        mMarket.setPaid(true);
        assertTrue(mInAppPurchase.Buy("monthly", "subs", "player-7"));
        // Request() stays false until Google Play's answer is delivered.
        assertFalse(mInAppPurchase.Request());
        answer();
        assertTrue(mInAppPurchase.Request());
        assertEquals(-1, mInAppPurchase.GetResponseCode());
        assertTrue(mInAppPurchase.getReceipt().contains("\"developerPayload\":\"player-7\""));
    }

    @Test
    public void restoreRecordsThePaidOrdersOnlyWhileStarted() {
        mMarket.setPaid(true);
        mInAppPurchase.Buy("gem");
        answer();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mPlugin.getDatabasePath("purchase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Emptying the table, opened from the same purchase.db file, makes the final count depend
        // on the restores.
        db.execSQL("DELETE FROM history");
        mInAppPurchase.Stop();
        assertTrue(mInAppPurchase.Restore());
        answer();
        // A restore made while stopped is not reported as answered.
        assertFalse(mInAppPurchase.GetRestoreRequest());
        mInAppPurchase.Start();
        assertTrue(mInAppPurchase.Restore());
        answer();
        assertTrue(mInAppPurchase.GetRestoreRequest());
        assertEquals(-1, mInAppPurchase.GetRestoreResponeseCode());
        // The service resends its one paid order on each restore, and replacing by order id keeps
        // a single row for it.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "history", "productId = ?", new String[] {"gem"}));
        db.close();
    }
}
