package com.calmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingActivityTest {
    private ActivityController<AndroidWebViewActivity> controller;
    private StandInBillingService billing;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // The pending-consumption list is static and would carry purchases over from earlier
        // tests.
        GoogleBillingActivity.mNeedConsumePurchases.clear();
        GoogleBillingActivity.mHelper = null; // a new process: no helper left from another test
        keys = AndroidHost.keyPair();
        // setup() takes the activity through creation; the controller is kept for answering the
        // buy screen and for destroy.
        controller = Robolectric.buildActivity(AndroidWebViewActivity.class).setup();
    }

    private void configIAB() {
        // The arguments after the key name the game object and one method per outcome, so each
        // message here is "Store.<method>: <payload>".
        GoogleBillingActivity.configIAB(AndroidHost.publicKey(keys), "Store", "OnPurchase", "OnPurchases", "OnSetupError",
                "OnQueryError", "OnPurchaseError", "OnConsumeError", false);
        // Runs the posted setup answer, so a setup error is already sent when this returns.
        AndroidHost.idle();
    }

    private void installAndConfig() {
        billing = AndroidHost.installBilling();
        configIAB();
    }

    private String onlyMessage(String method) {
        // Exactly one message is required and then removed, so a later size-0 check counts only
        // messages sent after it.
        assertEquals(1, UnityPlayer.messages.size());
        String prefix = "Store." + method + ": ";
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith(prefix));
        return UnityPlayer.messages.remove(0).substring(prefix.length());
    }

    private int owned() throws Exception {
        return billing.getPurchases(3, "com.calmevel", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void setupWithoutBillingServiceSendsSetupError() {
        configIAB();
        // No resolver for the bind intent, so IabHelper posts BILLING_UNAVAILABLE, which
        // IabResult.toString renders as "Billing service unavailable (response 3)" after the
        // activity's prefix.
        assertEquals("Problem setting up in-app billing: Billing service unavailable (response 3)", onlyMessage("OnSetupError"));
    }

    @Test
    public void setupWithBillingServiceSendsNothing() {
        installAndConfig();
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void unconsumedPurchasesComeBackAsJsonArray() throws Exception {
        installAndConfig();
        billing.own("gems", "player-1", keys.getPrivate());
        GoogleBillingActivity.processUnconsumedPurchases();
        AndroidHost.idle();
        JSONArray purchases = new JSONArray(onlyMessage("OnPurchases"));
        assertEquals(1, purchases.length());
        JSONObject purchase = purchases.getJSONObject(0);
        assertEquals("gems", purchase.getString("productId"));
        // The receipt field holds the raw purchase JSON, whose developerPayload is the one passed
        // to own.
        assertEquals("player-1", new JSONObject(purchase.getString("receipt")).getString("developerPayload"));
        assertTrue(purchase.getString("signature").length() > 0);
    }

    @Test
    public void forgedSignatureMakesQueryError() throws Exception {
        installAndConfig();
        // Signed with a second fresh key that doesn't match the configured public key, so
        // verification throws and the whole query fails.
        billing.own("gems", "player-1", AndroidHost.keyPair().getPrivate());
        GoogleBillingActivity.processUnconsumedPurchases();
        AndroidHost.idle();
        assertTrue(onlyMessage("OnQueryError").startsWith("Failed to query inventory: Error listing purchases: java.security.SignatureException"));
    }

    @Test
    public void unpaidPurchaseSendsPurchaseError() throws Exception {
        installAndConfig();
        GoogleBillingActivity.doPurchase("gems", "player-1");
        // Without pay the buy screen answers USER_CANCELED, which answerBuyScreen turns into
        // RESULT_CANCELED, so handleActivityResult reports response 1.
        AndroidHost.answerBuyScreen(controller.get(), billing);
        JSONObject error = new JSONObject(onlyMessage("OnPurchaseError"));
        assertEquals(1, error.getInt("code"));
        assertEquals("Error purchasing: Purchase canceled (response 1)", error.getString("message"));
        assertEquals(0, owned());
    }

    @Test
    public void paidPurchaseIsSentThenConsumed() throws Exception {
        installAndConfig();
        billing.pay(keys.getPrivate());
        GoogleBillingActivity.doPurchase("gems", "player-1");
        AndroidHost.answerBuyScreen(controller.get(), billing);
        JSONObject purchase = new JSONObject(onlyMessage("OnPurchase"));
        assertEquals("gems", purchase.getString("productId"));
        // Still owned after OnPurchase: sending it to the game does not consume it.
        assertEquals(1, owned());

        GoogleBillingActivity.consumePurchase("gems");
        AndroidHost.idle();
        assertEquals(0, UnityPlayer.messages.size());
        assertEquals(0, owned());
    }

    @Test
    public void consumingUnknownProductSendsConsumeError() throws Exception {
        installAndConfig();
        GoogleBillingActivity.consumePurchase("gems");
        AndroidHost.idle();
        // Nothing was bought or listed, so the consume fails; only the message prefix is checked.
        assertTrue(onlyMessage("OnConsumeError").startsWith("Error while consuming: "));
    }

    @Test
    public void consumePurchasesTakesSeveral() throws Exception {
        installAndConfig();
        billing.own("gems", "", keys.getPrivate());
        billing.own("coins", "", keys.getPrivate());
        GoogleBillingActivity.processUnconsumedPurchases();
        AndroidHost.idle();
        // The OnPurchases message is read and dropped so the size check after consuming starts
        // from zero.
        onlyMessage("OnPurchases");
        // Each entry gives only productId; both purchases end up consumed and none stays pending.
        GoogleBillingActivity.consumePurchases("[{\"productId\":\"gems\"},{\"productId\":\"coins\"}]");
        AndroidHost.idle();
        assertEquals(0, UnityPlayer.messages.size());
        assertEquals(0, owned());
        assertEquals(0, GoogleBillingActivity.mNeedConsumePurchases.size());
    }

    @Test
    public void destroyUnbindsBillingService() {
        installAndConfig();
        controller.destroy();
        // Destroying the activity unbinds the one connection that setup bound and clears the
        // static helper.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(GoogleBillingActivity.mHelper);
    }
}
