package com.calmevel;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the Unity game's part. It launches AndroidWebViewActivity and makes the calls
 * that a game's scripts make; the UnityPlayer stand-in prints each message that reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() throws Exception {
        StandInBillingService billing = AndroidHost.installBilling();
        KeyPair keys = AndroidHost.keyPair();
        AndroidWebViewActivity activity = Robolectric.buildActivity(AndroidWebViewActivity.class).setup().get();
        WebView webView = AndroidHost.webView(activity);

        AndroidWebViewActivity.configWebView("WebView", "OnWebMessage");
        activity.updateWebView("https://example.com/shop.html", true, true, 0, 80, 0, 0);
        activity.makeTransparentWebViewBackground();
        // the player taps links on the page: the WebView asks the activity's own WebViewClient
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "game://close");
        client.shouldOverrideUrlLoading(webView, "game://form/send=nickname");
        // the JavaScript that this link loads reads the field and pushes its value
        AndroidHost.pushMessage(webView, "game:Ann");

        GoogleBillingActivity.configIAB(AndroidHost.publicKey(keys), "Store", "OnPurchase", "OnPurchases", "OnSetupError",
                "OnQueryError", "OnPurchaseError", "OnConsumeError", true);
        AndroidHost.idle();
        GoogleBillingActivity.processUnconsumedPurchases();
        AndroidHost.idle();
        // the player leaves the buy screen without paying, then pays
        GoogleBillingActivity.doPurchase("gems_100", "player-1");
        AndroidHost.answerBuyScreen(activity, billing);
        billing.pay(keys.getPrivate());
        GoogleBillingActivity.doPurchase("gems_100", "player-1");
        AndroidHost.answerBuyScreen(activity, billing);
        GoogleBillingActivity.consumePurchase("gems_100");
        AndroidHost.idle();
    }
}
