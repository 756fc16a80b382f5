/*
 * Builds a "bind" request. The login, invite code and hardware id are combined into one JSON body
 * with the Base64 public keys and encoded certificate chains of two keystore keys,
 * "zenrimex-go-device" and "zenrimex-go-approve", plus a device snapshot. The body is then wrapped
 * in a SignedRequest, and the same signed bytes are signed by both keys. Invoking the action
 * returns whatever SignedRequest.toJson builds from the two signatures.
 */
package app.approve;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.SignedRequest;
import app.ui.compat.CompatHelper;
import app.ui.Closeables;
import functions.ActionCallback;
import kotlin.jvm.internal.Intrinsics;
import ru.zenrimex.auth.MainActivity;

public final class BindRequestAction implements ActionCallback {
    public final MainActivity activity;
    public final String hwId;
    public final String invite;
    public final String login;

    public BindRequestAction(String login, String invite, String hwId, MainActivity mainActivity) {
        this.login = login;
        this.invite = invite;
        this.hwId = hwId;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject request = new JSONObject().put("login", this.login).put("invite", this.invite).put("hw_id", this.hwId);
            byte[] publicKeyBytes = CompatHelper.getPublicKeyBytes("zenrimex-go-device");
            this.activity.getClass();
            // Base64 flag 2 is NO_WRAP, so each key becomes one line with no line breaks inside
            // the JSON string.
            String body = request.put("device_key", Base64.encodeToString(publicKeyBytes, 2)).put("approve_key", Base64.encodeToString(CompatHelper.getPublicKeyBytes("zenrimex-go-approve"), 2)).put("device_chain", new JSONArray(CompatHelper.getCertificateChainEncoded("zenrimex-go-device"))).put("approve_chain", new JSONArray(CompatHelper.getCertificateChainEncoded("zenrimex-go-approve"))).put("snapshot", Closeables.deviceSnapshot()).toString();
            Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
            // The body must be complete before this point, because the signatures cover the
            // signedData that SignedRequest derives from it.
            SignedRequest signedRequest = new SignedRequest("bind", body);
            byte[] signedBody = signedRequest.signedData;
            // The device signature comes first and the approve signature second, in that argument
            // order.
            return signedRequest.toJson(CompatHelper.signWithKey("zenrimex-go-device", signedBody), CompatHelper.signWithKey("zenrimex-go-approve", signedBody));
        } catch (Throwable thrown) {
            // Checked exceptions from keystore or JSON calls pass through unchanged instead of
            // being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable escape a method that declares none; it
     * always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
