/*
 * Answers requestIntegrityToken with the token that Play Integrity returns for the caller's nonce,
 * and answers every other method with notImplemented. Each call is replied to exactly once: either
 * at once for bad input, or later from the request task's success or failure listener.
 */
package cn.nordetix.lucky

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Serves the nordetix/attestation channel with a Play Integrity token for the caller's nonce.
 */
class PlatformAttestationBridge(private val context: Context) {
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "requestIntegrityToken") {
            result.notImplemented()
            return
        }
        val nonce = call.argument<String>("nonce")
        // Null, empty and whitespace-only nonces get invalid_nonce before any integrity request is
        // made.
        if (nonce.isNullOrBlank()) {
            result.error("invalid_nonce", "A non-blank nonce is required", null)
            return
        }
        // On failure the details carry the IntegrityServiceException error code, or null for any
        // other exception.
        IntegrityManagerFactory.create(context)
            .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
            .addOnSuccessListener { response -> result.success(response.token()) }
            .addOnFailureListener { e ->
                result.error("integrity_error", e.message, (e as? IntegrityServiceException)?.errorCode)
            }
    }
}
