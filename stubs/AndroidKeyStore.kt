// Stand-in for the phone's Android Keystore, which the JVM does not have: a provider named
// AndroidKeyStore with only what DeviceLogin calls. Its EC key pairs are real ones made by the JDK
// and kept in memory under the alias of the KeyGenParameterSpec, so signatures verify.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStore : Provider("AndroidKeyStore", "1", "Android Keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  /** Holds only the public key, which is all that DeviceLogin reads of a certificate. */
  class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded() = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, provider: String) = throw UnsupportedOperationException()
    override fun toString() = "PublicKeyCertificate($key)"
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetCertificate(alias: String) = keys[alias]?.let { PublicKeyCertificate(it.public) }
    override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]?.private
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf<Certificate>(it) }
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
      .apply { initialize(spec.algorithmParameterSpec) }
      .generateKeyPair()
      .also { keys[spec.keystoreAlias] = it }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /** A new, empty keystore for each test; the provider is replaced, as each Robolectric sandbox loads its own classes. */
    fun install() {
      keys.clear()
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStore())
    }
  }
}
