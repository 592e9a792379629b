/*
 * Tests device login through the page bridge. It uses a prompt shadow that passes back the
 * CryptoObject and an in-memory keystore provider, so the signatures are real and checkable. A
 * challenge is signed by calling deviceLoginSign, driving the biometric prompt to success or
 * error, and reading the last lantedorAndroidReply the activity evaluated. Registration returns
 * the public key, key id and proof, and login returns the same key id and a proof. Failures come
 * back as the third reply element.
 */
package com.lantedor.android

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.Looper
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStore

/**
 * Robolectric's prompt, which hands the callback no CryptoObject; here it hands back the one it was
 * given, as the device does once the user passes.
 */
@Implements(BiometricPrompt::class)
class CryptoBiometricPrompt : ShadowBiometricPrompt() {
  /**
   * Wraps the caller's callback so success carries the CryptoObject the caller passed in, which
   * the signing code needs to finish. Errors pass straight through.
   */
  @Implementation
  override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
    super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
        callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, result.authenticationType))
      override fun onAuthenticationError(code: Int, message: CharSequence?) = callback.onAuthenticationError(code, message)
    })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CryptoBiometricPrompt::class])
class DeviceLoginTest {
  /**
   * Challenges are the prefix followed by 64 lowercase hex digits.
   */
  private val register = "lantedor-android-v1:register:" + "5e".repeat(32)
  private val login = "lantedor-android-v1:login:" + "a1".repeat(32)
  private lateinit var activity: MainActivity

  @Before fun open() {
    // Each test starts with an empty keystore, so the first sign registers a new key.
    AndroidKeyStore.install()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    lock(usable = true)
  }

  /**
   * Sets whether BiometricManager reports that authentication can be used.
   */
  private fun lock(usable: Boolean) =
    Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(usable)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The page's last lantedorAndroidReply call as [id, result, error]. */
  private fun reply() = JSONArray("[" + activity.page().lastEvaluatedJavascript.removePrefix("lantedorAndroidReply(").removeSuffix(")") + "]")

  /**
   * When called on the main thread, runOnUiThread runs at once. idle then drains anything posted,
   * so the prompt is open and any immediate reply has been made before assertions.
   */
  private fun sign(id: String, challenge: String) {
    activity.bridge().deviceLoginSign(id, challenge)
    idle()
  }

  /**
   * The proof is the base64url form of an ECDSA SHA-256 signature over the challenge's bytes,
   * checked against the X.509-encoded public key.
   */
  private fun verifies(publicKey: ByteArray, challenge: String, proof: String) = Signature.getInstance("SHA256withECDSA").run {
    initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
    update(challenge.toByteArray())
    verify(Base64.getUrlDecoder().decode(proof))
  }

  @Test fun registrationAndLoginAreSignedWithTheDeviceKey() {
    // The reply is [id, {publicKey, keyId, proof}, null] once the prompt succeeds.
    sign("1", register)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idle()
    val registered = reply()
    assertEquals("1", registered.getString(0))
    assertTrue(registered.isNull(2))
    val publicKey = Base64.getUrlDecoder().decode(registered.getJSONObject(1).getString("publicKey"))
    // The key id is "android:" followed by the lowercase hex SHA-256 of the encoded public key.
    val keyId = "android:" + MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it) }
    assertEquals(keyId, registered.getJSONObject(1).getString("keyId"))
    assertTrue(verifies(publicKey, register, registered.getJSONObject(1).getString("proof")))
    // After registration, status reports the same key id.
    assertEquals(keyId, JSONObject(activity.bridge().deviceLoginStatus()).getString("keyId"))

    sign("2", login)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idle()
    val loggedIn = reply().getJSONObject(1)
    assertEquals(keyId, loggedIn.getString("keyId"))
    // Login proofs omit the public key; the page is expected to hold it from registration.
    assertFalse(loggedIn.has("publicKey"))
    assertTrue(verifies(publicKey, login, loggedIn.getString("proof")))
  }

  @Test fun failuresAreRepliedToThePage() {
    // Two uppercase hex digits fail the challenge format and get an error reply without a prompt.
    sign("1", "lantedor-android-v1:register:5E")
    assertEquals("Invalid challenge", reply().getString(2))
    // The second sign opens a prompt, so the third is refused with an error reply while that
    // prompt is still pending.
    sign("2", register)
    sign("3", login)
    assertEquals("یک درخواست تأیید در جریان است.", reply().getString(2))
    // Cancelling sends no reply of its own.
    activity.bridge().deviceLoginCancel()
    idle()
    assertEquals("3", reply().getString(0))

    // This sign is accepted, so the cancel above has also closed the pending prompt.
    sign("4", register)
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
    idle()
    // The prompt's error message goes to the page unchanged, with a null result. JSONObject.NULL
    // is mapped to null so the three values compare as a list.
    assertEquals(listOf("4", null, "Too many attempts"), reply().let { listOf(it.get(0), it.opt(1).takeUnless(JSONObject.NULL::equals), it.get(2)) })

    // With biometrics unusable, status reports unavailable with an empty key id, and sign answers
    // with the status message as its error.
    lock(usable = false)
    val status = JSONObject(activity.bridge().deviceLoginStatus())
    assertFalse(status.getBoolean("available"))
    assertEquals("", status.getString("keyId"))
    sign("5", login)
    assertEquals(status.getString("message"), reply().getString(2))
  }
}
