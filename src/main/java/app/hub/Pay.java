package app.hub;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Swish and Vipps, shown only where the operator set a payee number. Results: 0 opened,
 * 1 the app is not installed, 2 it could not be started.
 */
final class Pay {
    static final String SWISH = "se.bankgirot.swish";
    static final String VIPPS = "no.dnb.vipps";

    private Pay() {
    }

    /** The payee number of a setting, spaces and dashes left out; "" when it holds none. */
    private static String number(String raw) {
        String n = raw.replaceAll("[\\s-]", "");
        return n.matches("\\+?\\d+") ? n : "";
    }

    static boolean swishAvailable() {
        return !number(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !number(Cfg.vippsRaw()).isEmpty();
    }

    static int openSwish(Activity a, String appName) {
        if (AppsFeed.installedVersion(a, SWISH) == null) return 1;
        try {
            String data = new JSONObject().put("version", 1)
                    .put("payee", new JSONObject().put("value", number(Cfg.swishRaw())))
                    .put("message", new JSONObject().put("value", appName).put("editable", true))
                    .put("amount", new JSONObject().put("editable", true)).toString();
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("swish://payment?data="
                    + URLEncoder.encode(data, StandardCharsets.UTF_8.name()))));
            return 0;
        } catch (JSONException | java.io.UnsupportedEncodingException | RuntimeException e) {
            return 2;
        }
    }

    /** Vipps takes no payee from outside: the number goes to the clipboard to paste there. */
    static int openVipps(Activity a) {
        if (AppsFeed.installedVersion(a, VIPPS) == null) return 1;
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Vipps", number(Cfg.vippsRaw())));
            Intent open = Installer.launchIntent(a, VIPPS);
            if (open == null) return 2;
            a.startActivity(open);
            return 0;
        } catch (RuntimeException e) {
            return 2;
        }
    }
}
