/*
 * Capacitor plugin that lets the web layer read the device's own phone number and manage the phone
 * permission it needs. Each call resolves an object with "phone" (a trimmed number or JSON null)
 * and "permission" ("granted", "denied" or "prompt"). getPhoneNumber reads the number only when
 * access is already held. requestPermission records in private preferences that the user was
 * asked, then prompts and answers through the permission callback. That stored flag is what lets a
 * missing permission show as "prompt" before the first request and as "denied" after it.
 */
package kr.eltenix.items;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "DevicePhone",
        permissions = {
                @Permission(alias = "numbers", strings = Manifest.permission.READ_PHONE_NUMBERS),
                @Permission(alias = "state", strings = Manifest.permission.READ_PHONE_STATE)
        }
)
public class DevicePhonePlugin extends Plugin {

    private static final String PREFS = "device_phone";
    private static final String ASKED = "asked";

    @PluginMethod
    public void getPhoneNumber(PluginCall call) {
        if (!hasPhonePermission()) {
            JSObject result = new JSObject();
            result.put("phone", JSONObject.NULL);
            // Without access, the stored flag picks the state: never asked gives "prompt", and
            // anything after requestPermission gives "denied", even if the user only dismissed the
            // dialog.
            result.put("permission", wasAsked() ? "denied" : "prompt");
            call.resolve(result);
            return;
        }
        call.resolve(readResult("granted"));
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Marked before the grant check, so even the already-granted path counts as asked.
        markAsked();
        if (hasPhonePermission()) {
            call.resolve(readResult("granted"));
            return;
        }
        // Both aliases are requested together, and the string must match the callback method's
        // name, which later resolves this same call.
        requestPermissionForAliases(new String[]{"numbers", "state"}, call, "phonePermissionCallback");
    }

    @PermissionCallback
    private void phonePermissionCallback(PluginCall call) {
        // Re-checks the grants rather than reading the dialog outcome, so a grant of either
        // permission counts.
        if (hasPhonePermission()) {
            call.resolve(readResult("granted"));
            return;
        }
        JSObject result = new JSObject();
        result.put("phone", JSONObject.NULL);
        result.put("permission", "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @SuppressWarnings("deprecation")
    private boolean hasPhonePermission() {
        boolean state = granted(Manifest.permission.READ_PHONE_STATE);
        // From Android O, either READ_PHONE_NUMBERS or READ_PHONE_STATE is enough; earlier
        // versions check only READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return state || granted(Manifest.permission.READ_PHONE_NUMBERS);
        }
        return state;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private JSObject readResult(String permission) {
        JSObject result = new JSObject();
        result.put("permission", permission);
        String number = readLineNumber();
        // Null, empty or whitespace-only numbers all become JSON null, so the web side never
        // receives an empty string.
        if (number == null || number.trim().isEmpty()) {
            result.put("phone", JSONObject.NULL);
        } else {
            result.put("phone", number.trim());
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private String readLineNumber() {
        try {
            // On Android 13 and later, active subscriptions are tried in order and the first
            // non-blank number wins; if none has one, the code falls through to the
            // TelephonyManager lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SubscriptionManager subscriptionManager = getContext().getSystemService(SubscriptionManager.class);
                if (subscriptionManager != null) {
                    List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptions != null) {
                        for (SubscriptionInfo subscription : subscriptions) {
                            String number = subscriptionManager.getPhoneNumber(subscription.getSubscriptionId());
                            if (number != null && !number.trim().isEmpty()) {
                                // Returned untrimmed; readResult does the trimming.
                                return number;
                            }
                        }
                    }
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }
            // May itself be null or blank, and readResult turns either into null.
            return telephonyManager.getLine1Number();
        } catch (SecurityException ignored) {
            // A permission revoked between the check and the read lands here and gives a missing
            // number instead of a failed call.
            return null;
        }
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Persisted in private preferences across launches. Nothing sets it back to false.
    private void markAsked() {
        preferences().edit().putBoolean(ASKED, true).apply();
    }

    private boolean wasAsked() {
        return preferences().getBoolean(ASKED, false);
    }
}
