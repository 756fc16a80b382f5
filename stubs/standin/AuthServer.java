package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the auth server behind https://auth.provider.example (a sign-in service, so a plain
 * stand-in). It takes POST /api/v2/phone/bind, /confirm, /code and /danger with the signed JSON
 * that the app sends. Every request's signature is checked over the signed text; bind records the
 * phone with its two public keys, the others need a recorded phone and its approve key's
 * signature, and danger forgets the phone. Answers: 200 with a JSON body, 401 for an unknown phone
 * or a bad signature, 400 {"error":"clock"} when ts is more than five minutes off its clock.
 */
public final class AuthServer {
    /** A recorded phone: its login, invite code, public keys and last one-time code secret (hex, or ""). */
    public static final class Phone {
        public final String login;
        public final String invite;
        public final PublicKey deviceKey;
        public final PublicKey approveKey;
        public volatile String secret = "";

        Phone(String login, String invite, PublicKey deviceKey, PublicKey approveKey) {
            this.login = login;
            this.invite = invite;
            this.deviceKey = deviceKey;
            this.approveKey = approveKey;
        }
    }

    /** Recorded phones by phone_id. */
    public final Map<String, Phone> phones = new ConcurrentHashMap<>();

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/api/v2/phone/" + kind)
                || !kind.matches("bind|confirm|code|danger")) {
            StandIns.send(exchange, 404, "{}");
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            long ts = request.getLong("ts");
            if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) {
                StandIns.send(exchange, 400, "{\"error\":\"clock\"}");
                return;
            }
            String phoneId = request.getString("phone_id");
            String payload = request.getString("payload");
            byte[] signed = ("zenrimex-go/v2\n" + kind + "\n" + phoneId + "\n" + ts + "\n"
                    + request.getString("nonce") + "\n" + payload).getBytes(StandardCharsets.UTF_8);
            StandIns.send(exchange, 200, answer(kind, phoneId, new JSONObject(payload), request, signed).toString());
        } catch (SecurityException e) {
            StandIns.send(exchange, 401, "{\"error\":\"" + e.getMessage() + "\"}");
        } catch (Exception e) {
            StandIns.send(exchange, 400, "{\"error\":\"request\"}");
        }
    }

    private JSONObject answer(String kind, String phoneId, JSONObject payload, JSONObject request, byte[] signed)
            throws Exception {
        if (kind.equals("bind")) {
            byte[] deviceKey = Base64.decode(payload.getString("device_key"), Base64.NO_WRAP);
            String deviceKeyId = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(deviceKey),
                    Base64.NO_WRAP);
            if (!deviceKeyId.equals(phoneId)) {
                throw new SecurityException("phone_id");
            }
            Phone phone = new Phone(payload.getString("login"), payload.getString("invite"), publicKey(deviceKey),
                    publicKey(Base64.decode(payload.getString("approve_key"), Base64.NO_WRAP)));
            verify(phone.deviceKey, signed, request.getString("sig"));
            verify(phone.approveKey, signed, request.getString("approve_sig"));
            phones.put(phoneId, phone);
            return new JSONObject().put("phone_id", phoneId).put("login", payload.getString("login"));
        }
        Phone phone = phones.get(phoneId);
        if (phone == null) {
            throw new SecurityException("unknown phone");
        }
        verify(phone.approveKey, signed, request.getString("sig"));
        if (kind.equals("code")) {
            phone.secret = payload.getString("secret");
        } else if (kind.equals("danger")) {
            phones.remove(phoneId);
        }
        return new JSONObject().put("phone_id", phoneId).put(kind, true);
    }

    private static PublicKey publicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static void verify(PublicKey key, byte[] signed, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signed);
        if (!verifier.verify(Base64.decode(signature, Base64.NO_WRAP))) {
            throw new SecurityException("signature");
        }
    }
}
