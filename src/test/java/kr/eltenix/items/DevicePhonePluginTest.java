/*
 * Tests the DevicePhone plugin through AppTest's page-side message path. Each answer carries
 * data.permission, which is "prompt", "granted" or "denied", and data.phone, which is null when no
 * number is found. Permissions are granted on the application shadow, and numbers are staged on
 * the TelephonyManager and SubscriptionManager shadows taken from the launched activity. The cases
 * pin down the order of lookup: a subscription number is preferred over the line number, a number
 * is trimmed, and a blank counts as none.
 */
package kr.eltenix.items;

import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

public class DevicePhonePluginTest extends AppTest {

    /**
     * A JSON null in the answer is read back by get() as JSONObject.NULL, so an expected null
     * phone is compared against that sentinel.
     */
    private static void assertAnswer(String phone, String permission, JSONObject answer) throws Exception {
        JSONObject data = answer.getJSONObject("data");
        assertEquals(permission, data.getString("permission"));
        assertEquals(phone == null ? JSONObject.NULL : phone, data.get("phone"));
    }

    private void grant() {
        // Grants only READ_PHONE_STATE, yet the tests expect "granted" with that one permission
        // alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
    }

    private ShadowTelephonyManager telephony() {
        // Looked up through the activity, so it can only be called after launch.
        return shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    /** Asks for the permissions from the page and answers the system's request with the given results. */
    private JSONObject requestPermissionAnswered(int result) throws Exception {
        // Without the permission, requestPermission gives no immediate answer, because the plugin
        // waits for the system's result.
        assertNull(call("requestPermission"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are asked for in one request, READ_PHONE_NUMBERS first.
        assertEquals(List.of(READ_PHONE_NUMBERS, READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        // Granting in the shadow before the result arrives keeps the package's state in line with
        // the result array.
        if (result == PERMISSION_GRANTED) grant();
        // The same result is repeated for both requested permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        // Read without posting again, since the saved call is resolved from the permission result.
        return answer();
    }

    @Test
    public void withoutPermissionTheAnswerIsPromptThenDeniedOnceAsked() throws Exception {
        launch(null);
        // The state is "prompt" until the user has been asked, and "denied" afterwards.
        assertAnswer(null, "prompt", call("getPhoneNumber"));
        assertAnswer(null, "denied", requestPermissionAnswered(PERMISSION_DENIED));
        assertAnswer(null, "denied", call("getPhoneNumber"));
    }

    @Test
    public void grantedRequestAnswersTheTrimmedLineNumber() throws Exception {
        launch(null);
        // The surrounding spaces are trimmed from the answer.
        telephony().setLine1Number(" 010-1234-5678 ");
        assertAnswer("010-1234-5678", "granted", requestPermissionAnswered(PERMISSION_GRANTED));
    }

    @Test
    public void heldPermissionAnswersAtOnceWithTheFirstSubscriptionThatHasANumber() throws Exception {
        grant();
        launch(null);
        ShadowSubscriptionManager subscriptions = shadowOf(activity.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        // Subscription 1 is blank and is skipped. Subscription 2 gives "010-2222-3333" after
        // trimming, which wins over the line number "010-9999-0000".
        subscriptions.setPhoneNumber(1, " ");
        subscriptions.setPhoneNumber(2, "010-2222-3333 ");
        telephony().setLine1Number("010-9999-0000");
        assertAnswer("010-2222-3333", "granted", call("requestPermission"));
        // No system request is made when the permission is already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void blankNumberOrSecurityExceptionAnswersNoPhoneButGranted() throws Exception {
        grant();
        launch(null);
        // A whitespace-only line number yields a null phone while permission stays "granted".
        telephony().setLine1Number("   ");
        assertAnswer(null, "granted", call("getPhoneNumber"));
        telephony().setLine1Number("010-1234-5678");
        // With the shadow refusing READ_PHONE_STATE, the answer is still a null phone even though
        // the line number now holds a value.
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        assertAnswer(null, "granted", call("getPhoneNumber"));
    }

    @Test
    public void openSettingsStartsTheAppDetailsPage() throws Exception {
        launch(null);
        assertTrue(call("openSettings").getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kr.eltenix.items", settings.getDataString());
        // Masked so that the check only requires NEW_TASK to be set, whatever other flags are
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
