package kr.eltenix.items;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchBuildsTheBridgeAroundTheAppPage() throws Exception {
        launch(null);
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertNotNull(((HeldSplash) shadowOf(activity)).exitListener);
        assertNotNull(activity.getBridge().getPlugin("DevicePhone"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("ManageApp"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<div id=\"root\"></div>"));
    }
}
