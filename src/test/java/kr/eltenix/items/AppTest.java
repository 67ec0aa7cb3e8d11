/*
 * Base for Robolectric tests that start MainActivity from the package's launcher intent and then
 * drive its Capacitor bridge the way the page does. build() registers a WebView package and
 * creates the controller, and launch() runs the lifecycle and keeps the bridge's WebView in a
 * field. call() posts a plugin message through the "androidBridge" interface and waits for the
 * bridge's thread. answer() then runs the main looper and parses the last evaluated script.
 * pageAnswers() feeds a reply to the callback of the last evaluated script. The fields are filled
 * by build() and launch(), so every other helper needs one of those to run first.
 */
package kr.eltenix.items;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.window.SplashScreen;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity under Robolectric the way Android launches it, and talks to it the way the
 * page does. The shadows below stand in for what Robolectric's WebView and splash screen lack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi",
        shadows = {AppTest.LoadedWebView.class, AppTest.NoServiceWorkers.class, AppTest.HeldSplash.class})
public abstract class AppTest {

    // Kept so that tests can step the lifecycle themselves after build(), with visible(), pause()
    // and resume().
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    ActivityController<MainActivity> build() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Registered before the controller exists, because setup() runs onCreate, which builds the
        // bridge and its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Taken from the package manager so that the test starts whichever activity the manifest
        // marks as the launcher. MainActivityTest checks that this resolves to MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kr.eltenix.items");
        // buildActivity only constructs the activity. No lifecycle callback runs until setup() or
        // explicit steps are called.
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        activity = controller.get();
        return controller;
    }

    void launch(Bundle savedState) {
        // A null savedState is a fresh launch. A Bundle, even an empty one, is passed to onCreate
        // as restored state, which is how a recreated activity is simulated.
        if (savedState == null) build().setup(); else build().setup(savedState);
        // Read only after setup(), since the bridge exists only once onCreate has run.
        webView = activity.getBridge().getWebView();
    }

    /** Posts a DevicePhone call as the page does and returns its answer, or null while none came. */
    JSONObject call(String method) throws Exception {
        webView.evaluateJavascript("", null); // so that an earlier answer is not read as this one
        // The message carries callbackId "1" and empty options. The method name is joined in
        // unescaped, so it must not contain a quote.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"DevicePhone\","
                + "\"methodName\":\"" + method + "\",\"options\":{}}");
        // The countdown is queued on the bridge's executor behind the posted message, so a
        // countdown means the call ahead of it has been handled. The await result is ignored, so a
        // hung call just leaves the latest script to be read.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        return answer();
    }

    JSONObject answer() throws Exception {
        // The plugin's result is posted to the main thread to be evaluated, so the looper must run
        // before the script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = lastScript();
        // Null when the plugin has not resolved yet, for example while requestPermission waits on
        // the system.
        if (!script.startsWith("window.Capacitor.fromNative(")) return null;
        // Takes the text between the first '(' and the last ')'. For
        // window.Capacitor.fromNative({"data":{}}) that gives {"data":{}}, and any parentheses
        // inside the JSON survive.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Answers the last script that the activity evaluated, as the page would. */
    void pageAnswers(String value) {
        // The value is JSON-encoded, as a WebView delivers it, for example "\"done\"". The looper
        // then runs whatever the activity posts in reply.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page has finished loading. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Always reports a fully loaded page, whatever was loaded.
            return 100;
        }
    }

    // Every getInstance() call returns a new stub whose settings are null and whose client setter
    // ignores its argument.
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The platform splash screen, keeping the exit listener that the activity installs. */
    @Implements(Activity.class)
    public static class HeldSplash extends ShadowActivity {
        /**
         * Set when the activity installs its listener and cleared on clearOnExitAnimationListener.
         * It stays null if neither ever runs, which is what a test checks for a restored activity.
         */
        SplashScreen.OnExitAnimationListener exitListener;

        /**
         * Each call returns a new SplashScreen, but they all write the same field of this shadow,
         * so the latest listener wins.
         */
        @Implementation
        protected synchronized Object getSplashScreen() {
            return new SplashScreen() {
                @Override
                public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
                    exitListener = listener;
                }

                @Override
                public void clearOnExitAnimationListener() {
                    exitListener = null;
                }

                @Override
                public void setSplashScreenTheme(int themeId) {}
            };
        }
    }
}
