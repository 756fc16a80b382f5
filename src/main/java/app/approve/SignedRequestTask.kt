/*
 * Signs a fixed request with an empty JSON payload using the approve key from AndroidKeyStore and
 * returns its JSON. Kind 0 gives a "danger" request and kind 1 returns Unit without signing. Any
 * other kind gives a "confirm" request.
 */
package app.approve

import app.auth.SignedRequest
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

class SignedRequestTask(val kind: Int) : () -> Any? {

    override fun invoke(): Any? {
        val req = when (kind) {
            0 -> SignedRequest("danger", "{}")
            1 -> return Unit
            else -> SignedRequest("confirm", "{}")
        }
        val message = req.signedData
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val key = keyStore.getKey("zenrimex-go-approve", null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message)
        }.sign()
        return req.toJson(sig, null)
    }
}
