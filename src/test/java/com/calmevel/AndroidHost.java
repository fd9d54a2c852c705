package com.calmevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.robolectric.RuntimeEnvironment;

/** The host's part for the example and the tests: what Android, the WebView and Play do around the plug-in. */
final class AndroidHost {
    /** Installs the stand-in Play billing service, as Play would be on a device. */
    static StandInBillingService installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), billing);
        return billing;
    }

    /** The app's key pair: the public half goes to configIAB, the private half signs what the stand-in sells. */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Play's buy screen answers the activity's last request for a result, as Android delivers it. */
    static void answerBuyScreen(Activity activity, StandInBillingService billing) throws Exception {
        Intent answer = billing.buyScreen();
        int resultCode = answer.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, answer);
    }

    /** The activity's WebView: the one child of the FrameLayout that it adds over the player. */
    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The page's JavaScript calls UnityInterface.pushMessage(message), as the WebView does. */
    static void pushMessage(WebView webView, String message) throws Exception {
        Object unityInterface = shadowOf(webView).getJavascriptInterface("UnityInterface");
        Method push = unityInterface.getClass().getMethod("pushMessage", String.class);
        push.setAccessible(true);
        push.invoke(unityInterface, message);
    }

    /** Runs what waits on the main thread's Looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
