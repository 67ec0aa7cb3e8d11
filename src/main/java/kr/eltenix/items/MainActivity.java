/*
 * Hosts the Capacitor web app and adds native behaviour around it. On the first launch it holds
 * the system splash, adds a spinner, and polls the page until it has drawn before removing it. It
 * draws edge to edge and passes the system bar sizes to the page as CSS variables. It re-sends
 * them on resume, page load and splash removal, because the WebView may not be ready when the
 * insets arrive. Back presses go to the page's own exit prompt when it defines one and otherwise
 * to a native dialog, and the page can close the activity through a JavaScript bridge.
 */
package kr.eltenix.items;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

  // #boot-splash 가 있거나 #root 안에 화면이 한 번이라도 그려졌으면 'done'.
  private static final String CHECK_STATE =
    "(function(){if(document.getElementById('boot-splash'))return 'done';" +
    "var root=document.getElementById('root');" +
    "if(root&&root.childElementCount>0)return 'done';return 'wait';})()";

  private boolean splashRemoved = false;
  private int splashTicks = 0;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean exitBridgeBound = false;
  private boolean statusInsetBound = false;
  /**
   * Stays false until the insets listener first runs, so applyInsets never pushes the initial
   * zeros to the page.
   */
  private boolean insetsKnown = false;
  /**
   * Holds dp values despite the name, because the listener divides the pixel insets by the display
   * density.
   */
  private float statusInsetPx = 0f;
  private float navInsetPx = 0f;

  // Edge-to-edge: 시스템 바 인셋을 dp 단위로 구해 CSS 변수(--status-inset, --nav-inset)로 넘긴다.
  private void keepStatusBarClear() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    insetsController.setAppearanceLightStatusBars(false);
    insetsController.setAppearanceLightNavigationBars(false);

    // The listener is attached only once; later calls, one from each onResume, just re-send the
    // stored values.
    if (statusInsetBound) {
      applyInsets();
      return;
    }

    final View content = findViewById(android.R.id.content);
    if (content == null) return;
    statusInsetBound = true;
    ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
      Insets statusBars = windowInsets.getInsets(
        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
      );
      Insets nav = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
      float density = getResources().getDisplayMetrics().density;
      // For example, a 72 px status bar at density 3.0 stores 24.0, which is sent as "24.0px"; a
      // non-positive density keeps the raw pixels instead of dividing by it.
      statusInsetPx = density > 0 ? statusBars.top / density : statusBars.top;
      navInsetPx = density > 0 ? nav.bottom / density : nav.bottom;
      insetsKnown = true;
      applyInsets();
      // Returned unconsumed, so the views below still receive the same insets.
      return windowInsets;
    });
    ViewCompat.requestApplyInsets(content);
  }

  private void applyInsets() {
    if (!insetsKnown) return;
    WebView webView = webViewOrNull();
    if (webView == null) return;
    // The && guard skips the call while the page has no document element yet.
    String js =
      "document.documentElement&&(document.documentElement.style.setProperty('--status-inset','" +
      statusInsetPx + "px'),document.documentElement.style.setProperty('--nav-inset','" +
      navInsetPx + "px'))";
    webView.evaluateJavascript(js, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate, as the splash library requires; the plugin is registered
    // before it as well, so the bridge built there includes it.
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    registerPlugin(DevicePhonePlugin.class);
    super.onCreate(savedInstanceState);
    // bridge(WebView)가 만들어진 뒤에 페이지 로드 콜백을 걸어 인셋을 반영한다.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        // A newly loaded page starts without the CSS variables, so they are re-sent on every load.
        applyInsets();
      }
    });
    if (savedInstanceState == null) {
      // 첫 실행에서만 splash 를 붙잡고, 화면 준비 여부를 보며 제거한다.
      splashScreen.setOnExitAnimationListener(this::holdFirstSplash);
    }
    // Repeated in onResume in case the WebView was not available yet; the flag keeps the interface
    // from being added twice.
    bindExitBridge();
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        askToExit();
      }
    });
  }

  private void bindExitBridge() {
    WebView webView = webViewOrNull();
    if (webView == null || exitBridgeBound) return;
    exitBridgeBound = true;
    webView.addJavascriptInterface(new ExitBridge(), "ManageApp");
  }

  private void askToExit() {
    WebView webView = webViewOrNull();
    if (webView == null) {
      showExitDialog();
      return;
    }
    webView.evaluateJavascript(
      "(function(){if(window.__askExit){window.__askExit();return 'ok';}return 'missing';})()",
      value -> {
        // The result arrives JSON-quoted, for example "\"ok\""; any other result, such as
        // 'missing', falls back to the native dialog.
        if (value != null && value.contains("ok")) return;
        showExitDialog();
      }
    );
  }

  private void showExitDialog() {
    if (isFinishing()) return;
    new AlertDialog.Builder(this)
      .setTitle("물품관리")
      .setMessage("앱을 종료하시겠습니까?")
      .setNegativeButton("취소", null)
      .setPositiveButton("확인", (dialog, which) -> finish())
      .show();
  }

  private void holdFirstSplash(SplashScreenViewProvider splashScreenViewProvider) {
    View splashView = splashScreenViewProvider.getView();
    if (splashView instanceof ViewGroup) {
      ((ViewGroup) splashView).addView(checkingStatus(), bottomParams());
    }
    watchFirstSplash(splashScreenViewProvider);
  }

  // splash 하단에 진행 표시와 "확인 중" 문구를 붙인다.
  private LinearLayout checkingStatus() {
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setGravity(Gravity.CENTER_HORIZONTAL);

    ProgressBar progress = new ProgressBar(this);
    progress.setIndeterminate(true);
    progress.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#1F6A4A")));
    int spinnerSize = dp(36);
    wrap.addView(progress, new LinearLayout.LayoutParams(spinnerSize, spinnerSize));

    TextView label = new TextView(this);
    label.setText("확인 중");
    label.setTextColor(Color.parseColor("#6B645C"));
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    LinearLayout.LayoutParams labelParams =
      new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      );
    labelParams.topMargin = dp(10);
    wrap.addView(label, labelParams);
    return wrap;
  }

  private FrameLayout.LayoutParams bottomParams() {
    FrameLayout.LayoutParams p =
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      );
    p.gravity = Gravity.BOTTOM;
    p.bottomMargin = dp(48);
    return p;
  }

  // 50ms마다 화면이 그려졌는지 확인하고, 400회를 넘기면 준비 여부와 상관없이 splash 를 제거한다.
  private void watchFirstSplash(SplashScreenViewProvider splashScreenViewProvider) {
    // Each tick schedules the next one only after the page answers, so checks never overlap; the
    // 400-tick cap is reached after at least 400 × 50 ms = 20 s.
    handler.postDelayed(() -> {
      if (splashRemoved) return;
      splashTicks++;
      WebView webView = webViewOrNull();
      if (webView == null || splashTicks > 400) {
        removeFirstSplash(splashScreenViewProvider);
        return;
      }
      webView.evaluateJavascript(
        CHECK_STATE,
        value -> {
          // The string comes back JSON-quoted, for example "\"done\"", so the quotes are stripped
          // before comparing; a null result counts as waiting.
          String state = value == null ? "wait" : value.replace("\"", "");
          if ("done".equals(state) || splashTicks > 400) {
            removeFirstSplash(splashScreenViewProvider);
          } else {
            watchFirstSplash(splashScreenViewProvider);
          }
        }
      );
    }, 50);
  }

  private WebView webViewOrNull() {
    try {
      return getBridge().getWebView();
    } catch (RuntimeException error) {
      return null;
    }
  }

  private void removeFirstSplash(SplashScreenViewProvider splashScreenViewProvider) {
    if (splashRemoved) return;
    splashRemoved = true;
    // Insets are pushed just before the page shows, in case the listener ran before the WebView
    // existed.
    applyInsets();
    splashScreenViewProvider.remove();
  }

  private int dp(int value) {
    // For example, dp(48) at density 2.75 gives 132 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  public void onResume() {
    super.onResume();
    keepStatusBarClear();
    bindExitBridge();
    View content = findViewById(android.R.id.content);
    // Asks the system to dispatch insets again so the listener refreshes the stored values;
    // applyInsets then re-sends the last known ones right away.
    if (content != null) ViewCompat.requestApplyInsets(content);
    applyInsets();
  }

  @Override
  public void onDestroy() {
    // Drops any pending splash poll so it cannot run against a destroyed activity.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private final class ExitBridge {
    @JavascriptInterface
    public void exit() {
      // JavaScript interface methods are not called on the UI thread, so finish is posted to it.
      runOnUiThread(MainActivity.this::finish);
    }
  }
}
