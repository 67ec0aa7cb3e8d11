/*
 * Tests MainActivity's launch wiring, its handling of the platform splash, how insets reach the
 * page, back-button handling and exit from the page. The splash tests fire the exit listener that
 * HeldSplash kept, then advance the main looper 50 ms at a time. A new evaluateJavascript callback
 * marks each state check, and replies are fed back through pageAnswers(). Titles, messages and
 * button labels are compared literally with the activity's strings.
 */
package kr.eltenix.items;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.SplashScreenView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTest {

    @Test
    public void launchBuildsTheBridgeAroundTheAppPage() throws Exception {
        launch(null);
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        // A fresh launch installs an exit listener on the splash screen.
        assertNotNull(((HeldSplash) shadowOf(activity)).exitListener);
        assertNotNull(activity.getBridge().getPlugin("DevicePhone"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("ManageApp"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // A minimal GET request for the root URL, marked as main-frame, used to ask the
        // WebViewClient for the page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The bridge's client serves the bundled page. It must contain the root div, since the
        // splash check later looks for getElementById('root').
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<div id=\"root\"></div>"));
    }

    /** Ends the platform splash, as Android does once the first frame is ready. */
    private SplashScreenView endSplash() {
        // Builds a splash view for the activity and hands it to the held listener, as Android does
        // when the first frame is ready.
        SplashScreenView splash = new SplashScreenView.Builder(activity).build();
        ((HeldSplash) shadowOf(activity)).exitListener.onSplashScreenExit(splash);
        return splash;
    }

    /** Lets 50 ms pass and tells whether the activity then asked the page for its state. */
    private boolean checkedAfter50ms() {
        ValueCallback<String> before = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ValueCallback<String> after = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A new, non-null callback object means a script with a callback was evaluated during
        // those 50 ms. The same object or null means no check ran.
        return after != null && after != before;
    }

    @Test
    public void firstSplashShowsCheckingUntilThePageHasDrawn() {
        launch(null);
        SplashScreenView splash = endSplash();
        // The activity adds its status row as the splash's last child: a progress bar first, then
        // a text.
        LinearLayout status = (LinearLayout) splash.getChildAt(splash.getChildCount() - 1);
        assertTrue(status.getChildAt(0) instanceof ProgressBar);
        assertEquals("확인 중", ((TextView) status.getChildAt(1)).getText().toString());
        assertTrue(checkedAfter50ms());
        assertTrue(lastScript().contains("getElementById('root')"));
        // A "wait" reply schedules another check 50 ms later.
        pageAnswers("\"wait\"");
        assertTrue(checkedAfter50ms());
        // A "done" reply hides the splash, sends the insets script and stops the checks.
        pageAnswers("\"done\"");
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(lastScript().contains("--status-inset"));
        assertFalse(checkedAfter50ms());
    }

    @Test
    public void splashIsRemovedAfter400ChecksWhateverThePageSays() {
        launch(null);
        SplashScreenView splash = endSplash();
        int checks = 0;
        // Every check is answered "wait". Polling stops after exactly 400 checks, which is 400 ×
        // 50 ms, or 20 s of looper time, and the splash is hidden anyway.
        while (checkedAfter50ms()) {
            checks++;
            pageAnswers("\"wait\"");
        }
        assertEquals(400, checks);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void recreatedActivityDoesNotHoldTheSplash() {
        // An empty but non-null Bundle counts as restored state, and no exit listener is then
        // installed.
        launch(new Bundle());
        assertNull(((HeldSplash) shadowOf(activity)).exitListener);
    }

    @Test
    public void insetsGoToThePageInDpOnceKnownAndAgainOnLoadAndResume() {
        // Stops short of visible(), so the window has no insets yet and nothing has been
        // evaluated.
        build().create().start().postCreate(null).resume();
        webView = activity.getBridge().getWebView();
        assertNull(lastScript());
        controller.visible();
        // The values are in px at xxhdpi, a density of 3. A 72 px status bar gives 24.0 and a 48
        // px navigation bar gives 16.0, sent to the page as px.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        // Guarded by the document element, so the script does nothing when the page has no
        // document yet.
        String insets = "document.documentElement&&(document.documentElement.style.setProperty('--status-inset',"
                + "'24.0px'),document.documentElement.style.setProperty('--nav-inset','16.0px'))";
        assertEquals(insets, lastScript());
        // Clears the last script so that the assertion sees only what onPageFinished sends.
        webView.evaluateJavascript("", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertEquals(insets, lastScript());
        webView.evaluateJavascript("", null);
        // A resume after a pause sends the same insets again.
        controller.pause().resume();
        assertEquals(insets, lastScript());
    }

    private AlertDialog pressBackWithoutPageHandler() {
        activity.onBackPressed();
        // A "missing" reply means the page has no exit handler, so the activity falls back to its
        // own dialog.
        pageAnswers("\"missing\"");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backIsLeftToThePageElseTheNativeDialogAsks() {
        launch(null);
        activity.onBackPressed();
        // Back first asks the page through window.__askExit(). An "ok" reply means the page
        // handled it, and no dialog appears.
        assertTrue(lastScript().contains("window.__askExit()"));
        pageAnswers("\"ok\"");
        assertNull(ShadowDialog.getLatestDialog());

        AlertDialog dialog = pressBackWithoutPageHandler();
        assertEquals("물품관리", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("앱을 종료하시겠습니까?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("취소", cancel.getText().toString());
        // Cancel dismisses the dialog and leaves the activity running.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        Button confirm = pressBackWithoutPageHandler().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("확인", confirm.getText().toString());
        // Confirm finishes the activity.
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageAppExitFromThePageFinishesTheActivity() throws Exception {
        launch(null);
        Object manageApp = shadowOf(webView).getJavascriptInterface("ManageApp");
        Method exit = manageApp.getClass().getMethod("exit");
        // The method must carry @JavascriptInterface, or the page could not call it.
        assertNotNull(exit.getAnnotation(JavascriptInterface.class));
        // The interface object's class need not be public, and invoking a method through a
        // non-public class needs this.
        exit.setAccessible(true);
        exit.invoke(manageApp);
        // Runs the main looper so that any work exit() posts there completes before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
