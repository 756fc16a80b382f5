/*
 * Builds a signed code-save request, optionally with a fresh random 20-byte secret. When a secret
 * is made, it is sealed with AES-GCM under the key from CompatHelper.getOrCreateTotpKey and
 * Base64-encoded for local storage. It also goes into the JSON as hex; without a secret, that
 * field is empty. The request's signed data is signed with the approve key, and a Pair of request
 * JSON and blob (empty without a secret) is returned.
 */
package app.approve

import android.util.Base64
import app.auth.SignedRequest
import app.ui.compat.CompatHelper
import org.json.JSONObject
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import javax.crypto.Cipher

class CodeSecretTask(
    val withSecret: Boolean,
) : () -> Any? {

    override fun invoke(): Any? {
        val secret = if (withSecret) ByteArray(20).also { SecureRandom().nextBytes(it) } else null
        val blob = secret?.let {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, CompatHelper.getOrCreateTotpKey())
            val iv = cipher.iv
            val sealed = cipher.doFinal(it)
            // Stored as the IV followed by the ciphertext
            Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", so 20 bytes
        // give 40 characters.
        val encoded = secret?.joinToString("") { "%02x".format(it) }
        val json = JSONObject().put("secret", encoded ?: "").toString()
        val req = SignedRequest("code", json)
        // The raw bytes are zeroed once the hex string and the sealed blob have been built from
        // them.
        secret?.fill(0)
        val message = req.signedData
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val key = keyStore.getKey("zenrimex-go-approve", null) as PrivateKey
        val s64 = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message)
        }.sign()
        return Pair<String, String>(req.toJson(s64, null), blob ?: "")
    }
}
