package com.calmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewActivityTest {
    private AndroidWebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // The list is static and outlives each test, so leftovers would break the exact-list
        // assertions below.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(AndroidWebViewActivity.class).setup().get();
        webView = AndroidHost.webView(activity);
        // With these names each message reaches the game as "Web.OnMessage: ...".
        AndroidWebViewActivity.configWebView("Web", "OnMessage");
    }

    @Test
    public void startsWithHiddenWebViewOverThePlayerAndGoesImmersiveOnFocus() {
        assertTrue(webView.getParent() instanceof FrameLayout);
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(shadowOf(webView).getJavascriptInterface("UnityInterface") != null);
        activity.onWindowFocusChanged(true);
        int flags = activity.findViewById(android.R.id.content).getSystemUiVisibility();
        // Each flag is masked out on its own, so other set bits don't affect the check.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void updateWebViewLoadsOnceAppliesMarginsShowsAndHides() {
        activity.updateWebView("https://example.com/a.html", true, true, 1, 2, 3, 4);
        assertEquals("https://example.com/a.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // The four ints map to left, top, right and bottom margins, in that order.
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

        // With both flags false, b.html is not loaded, the last URL stays a.html, and the view is
        // hidden; the next call, with the first flag true, does load b.html.
        activity.updateWebView("https://example.com/b.html", false, false, 1, 2, 3, 4);
        assertEquals("https://example.com/a.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        activity.updateWebView("https://example.com/b.html", true, false, 1, 2, 3, 4);
        assertEquals("https://example.com/b.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksFromThePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The hierarchical and the opaque form of game:close are both consumed, and each sends
        // game:none, hence two identical messages.
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://close"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "game:close"));
        assertEquals(Arrays.asList("Web.OnMessage: game:none", "Web.OnMessage: game:none"), UnityPlayer.messages);

        // A form link sends no message itself; it loads JavaScript that reads the named field and
        // calls pushMessage with "game:" plus its value.
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://form/send=nickname"));
        assertEquals("javascript:var val =document.getElementById(\"nickname\").value;UnityInterface.pushMessage('game:' + val);",
                shadowOf(webView).getLastLoadedUrl());

        // Ordinary links return false so the WebView loads them, and they add no message: the
        // count stays at the two from close.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next.html"));
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void pageJavaScriptMessagesReachTheGameAtOnce() throws Exception {
        AndroidHost.pushMessage(webView, "game:Ann");
        assertEquals(Arrays.asList("Web.OnMessage: game:Ann"), UnityPlayer.messages);
        // pushMessage delivers at once, so nothing is left for polling, which returns the empty
        // string.
        assertEquals("", activity.pollWebViewMessage());
    }

    @Test
    public void transparentBackground() {
        activity.makeTransparentWebViewBackground();
        // Black with alpha 1 of 255: almost fully transparent, but not zero.
        assertEquals(Color.argb(1, 0, 0, 0), shadowOf(webView).getBackgroundColor());
    }
}
