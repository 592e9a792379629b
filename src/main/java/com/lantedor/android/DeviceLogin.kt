/*
 * Signs server challenges with an EC P-256 key held in the Android keystore, where each use of the
 * key must be unlocked by strong biometrics or the device credential. status reports whether this
 * is usable, gives a user message and gives the current key id. sign checks the challenge, creates
 * or replaces the key for registration, and then shows a BiometricPrompt whose CryptoObject
 * unlocks the signature. reply receives either a JSON result or an error message. pending holds
 * the one outstanding CancellationSignal; stale callbacks are ignored and cancel clears it.
 */
package com.lantedor.android

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

class DeviceLogin(private val activity: FragmentActivity) {
    private val alias = "lantedor-device-login-v1"
    /**
     * Non-null only while a prompt is outstanding, so a second sign call is refused until a
     * callback or cancel clears it.
     */
    private var pending: CancellationSignal? = null

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun status() = JSONObject().apply {
        // The int overload of canAuthenticate exists from API 30, and the && short-circuit keeps
        // it from running on older releases.
        val available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            activity.getSystemService(BiometricManager::class.java).canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS
        put("available", available)
        put(
            "message",
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> "ورود با قفل گوشی به اندروید ۱۱ یا جدیدتر نیاز دارد."
                !available -> "ابتدا در تنظیمات گوشی اثر انگشت، الگو یا پین را فعال کنید."
                else -> "تأیید با اثر انگشت یا روش قفل خود گوشی انجام می‌شود."
            },
        )
        // The key id is only reported when device authentication is usable.
        put("keyId", if (available) store().getCertificate(alias)?.publicKey?.encoded?.let(::keyId).orEmpty() else "")
    }

    /**
     * A timeout of 0 makes every signature need its own authentication, which is why sign hands
     * the Signature to the prompt as a CryptoObject.
     */
    private fun generate() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                .build(),
        )
        generator.generateKeyPair()
    }
    /**
     * The whole string must match: prefix, mode, then 64 lowercase hex characters. For example,
     * "lantedor-android-v1:login:" plus 64 hex characters gives registration = false. Any other
     * input throws from error() instead of calling reply.
     */
    fun sign(challenge: String, reply: (Any?, String?) -> Unit) {
        val registration = Regex("lantedor-android-v1:(register|login):[a-f0-9]{64}").matchEntire(challenge)?.groupValues?.get(1)
            ?.let { it == "register" } ?: error("Invalid challenge")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !status().getBoolean("available")) return reply(null, status().getString("message"))
        if (pending != null) return reply(null, "یک درخواست تأیید در جریان است.")
        // Only registration creates a missing key; login uses whatever key is already stored.
        if (registration && !store().containsAlias(alias)) generate()
        var signature: Signature
        // A changed screen lock invalidates the key; only registration may replace it.
        try { signature = initSignature() } catch (_: KeyPermanentlyInvalidatedException) {
            if (!registration) return reply(null, "قفل گوشی تغییر کرده است؛ با رمز یا کد وارد شوید و این گزینه را دوباره فعال کنید.")
            store().deleteEntry(alias); generate(); signature = initSignature()
        }
        // Captured before the prompt so the success callback can derive keyId and, on
        // registration, return the encoded key.
        val publicKey = store().getCertificate(alias).publicKey.encoded
        // pending is set before authenticate. If building or starting the prompt throws, the catch
        // clears it through cancel and rethrows.
        val signal = CancellationSignal().also { pending = it }
        try {
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(if (registration) "فعال‌سازی ورود به جیب‌بان" else "ورود به جیب‌بان")
                .setSubtitle("با اثر انگشت یا قفل گوشی تأیید کنید.")
                .setAllowedAuthenticators(authenticators())
                .build()
            prompt.authenticate(BiometricPrompt.CryptoObject(signature), signal, activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The identity check drops callbacks from a cancelled or superseded prompt.
                    // pending is cleared before reply, so reply may start a new sign.
                    if (pending !== signal) return; pending = null
                    try {
                        val authenticated = requireNotNull(result.cryptoObject?.signature)
                        // The UTF-8 bytes of the challenge are signed; the regex admits only ASCII
                        // characters.
                        authenticated.update(challenge.toByteArray())
                        reply(JSONObject().put("keyId", keyId(publicKey)).put("proof", b64(authenticated.sign())).apply { if (registration) put("publicKey", b64(publicKey)) }, null)
                    } catch (_: Exception) { reply(null, "تأیید قفل گوشی کامل نشد؛ دوباره تلاش کنید.") }
                }
                // Falls back to a fixed message when the platform message is null or blank.
                override fun onAuthenticationError(code: Int, message: CharSequence?) { if (pending !== signal) return; pending = null; reply(null, message?.toString()?.takeIf(String::isNotBlank) ?: "تأیید قفل گوشی کامل نشد.") }
            })
        } catch (error: Exception) { cancel(); throw error }
    }

    private fun initSignature(): Signature = Signature.getInstance("SHA256withECDSA").also { it.initSign(store().getKey(alias, null) as PrivateKey) }
    /**
     * Clears pending before cancelling, so the error callback that follows sees a different signal
     * and does not reply a second time.
     */
    fun cancel() { val value = pending; pending = null; value?.cancel() }
    /**
     * The result is "android:" followed by 64 lowercase hex characters of SHA-256 over the encoded
     * public key, 72 characters in all.
     */
    private fun keyId(key: ByteArray) = "android:" + MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
    /**
     * URL-safe with no line breaks or padding; for example, a 91-byte encoded P-256 public key
     * becomes 122 characters.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    /**
     * The same set of authenticators is used by status and by the prompt.
     */
    private fun authenticators() = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
}
