/*
 * Builds the bytes a caller signs for a request and the JSON that carries them. The constructor
 * hashes a device public key with SHA-256 into a Base64 phone id, adds a seconds timestamp and a
 * 16-byte random nonce, and joins these with the key alias and payload into UTF-8 signedData.
 * toJson sends the same fields plus the Base64 signature and, only when given, an approval
 * signature.
 */
package app.auth;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.compat.ByteEncoderCallback;
import app.ui.compat.CompatHelper;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class SignedRequest {
    public final String payload;
    public final String phoneId;
    public final long timestamp;
    public final String nonce;
    public final byte[] signedData;

    public SignedRequest(String keyAlias, String payload)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.payload = payload;

        final var digest = MessageDigest.getInstance("SHA-256");
        // The phone id always comes from the fixed alias "zenrimex-go-device", not from keyAlias.
        final var publicKeyBytes = CompatHelper.getPublicKeyBytes("zenrimex-go-device");
        this.phoneId = CompatHelper.encodeBase64String(digest.digest(publicKeyBytes));
        // Whole seconds since the epoch; integer division drops the milliseconds, so 1234567 ms
        // becomes 1234.
        this.timestamp = System.currentTimeMillis() / 1000;

        final var nonceRaw = new byte[16];
        new SecureRandom().nextBytes(nonceRaw);
        this.nonce = ArraysKt.joinToString(nonceRaw, "", "", "", -1, "...", new ByteEncoderCallback(0));

        // Fields go in a fixed order separated by newlines; any change to the order or separator
        // changes the bytes that get signed.
        final var canonical =
                "zenrimex-go/v2\n" + keyAlias + "\n" + phoneId + "\n" + timestamp + "\n" + nonce + "\n"
                        + payload;
        this.signedData = canonical.getBytes(Charsets.UTF_8);
    }

    public final String toJson(byte[] sig, byte[] approveSig) throws JSONException {
        final var data =
                new JSONObject().put("phone_id", phoneId).put("ts", timestamp).put("nonce", nonce)
                        .put("payload", payload).put("sig", Base64.encodeToString(sig, Base64.NO_WRAP));
        if (approveSig != null) {
            data.put("approve_sig", Base64.encodeToString(approveSig, Base64.NO_WRAP));
        }

        return data.toString();
    }
}
