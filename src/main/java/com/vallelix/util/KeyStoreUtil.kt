/*
 * Encrypts and decrypts strings with a key held in the Android keystore and returns the ciphertext
 * as Base64 text. Each public call first makes sure a key exists under the alias: an AES key on
 * API 23 and up, or an RSA pair below that. Then initCipherAES picks a path. If an RSA-wrapped AES
 * key is saved in SharedPreferences, or the device is below API 23, that key is unwrapped with the
 * RSA private key and used with the legacy AES cipher. Otherwise the keystore AES key is used in
 * GCM mode.
 */
package com.vallelix.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.Calendar
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * An util class that allows to encrypt and decrypt data using AndroidKeyStore
 */
class KeyStoreUtil(
    private val context: Context,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * The AndroidKeyStore provider must be loaded, here with no parameter, before any alias
     * lookup; it is loaded once per instance.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_PROVIDER).apply {
        load(null)
    }

    @JvmOverloads
    fun clear(keyAlias: String = KEY_ALIAS_VALLELIX) {
        // Removes only the keystore entry; any wrapped AES key saved in SharedPreferences under
        // the prefixed alias is left in place.
        keyStore.deleteEntry(keyAlias)
    }

    @JvmOverloads
    fun encrypt(phrase: String, keyAlias: String = KEY_ALIAS_VALLELIX): String {
        // Creates the key for the alias if it does not exist yet, so the cipher setup below always
        // finds key material.
        generateKeyPair(keyAlias)
        val cipherEncrypt =
            initCipherAES(Cipher.ENCRYPT_MODE, keyAlias)
        val cipherInput = phrase.asCipherInput()
        // The DEFAULT Base64 flag inserts line breaks; decrypt decodes with the same flag.
        return Base64.encodeToString(cipherEncrypt.doFinal(cipherInput), Base64.DEFAULT)
    }

    @JvmOverloads
    fun decrypt(encrypted: String, keyAlias: String = KEY_ALIAS_VALLELIX): String {
        // Because the key is created here when missing, decrypting under an alias that has no key
        // yet uses a fresh key, and text made with another key cannot be recovered.
        generateKeyPair(keyAlias)
        val input = Base64.decode(encrypted, Base64.DEFAULT)
        val cipherDecrypt =
            initCipherAES(Cipher.DECRYPT_MODE, keyAlias)
        // The plaintext bytes are read as UTF-8, matching asCipherInput on the encrypt side.
        return cipherDecrypt.doFinal(input).toString(Charsets.UTF_8)
    }

    private fun initCipherAES(mode: Int, keyAlias: String): Cipher {
        val isLegacySDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        val encryptedKey = getLegacyKeyAESEncrypted(keyAlias)
        FirebaseCrashlytics.getInstance().log(
            "Init Cipher: isLegacySDK=$isLegacySDK hasLegacyKey=${encryptedKey != null}"
        )
        // A saved wrapped key wins over the SDK check, so a device that created one below API 23
        // keeps using the legacy path after an OS upgrade.
        return if (encryptedKey != null || isLegacySDK) {
            // Below API 23 with nothing saved yet, the wrapped key is created and persisted here
            // on first use.
            val secretKey =
                encryptedKey ?: createLegacyKeyAESEncrypted(keyAlias)
            val cipher = getLegacyCipherInstance()
            // Unwrapping needs the RSA private key for the alias, which exists only when
            // generateKeyPair took its pre-23 branch.
            val decryptedKey = rsaDecrypt(secretKey, keyAlias)
            cipher.init(mode, SecretKeySpec(decryptedKey, "AES"))
            cipher
        } else {
            // The IV is the UTF-8 bytes of GCM_IV_KEY on every call, with a 128-bit tag. The
            // keystore accepts a caller-supplied IV for encryption only because the key was built
            // with setRandomizedEncryptionRequired(false).
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                val privateKey = getPrivateKey(keyAlias)
                init(
                    mode,
                    privateKey,
                    GCMParameterSpec(128, GCM_IV_KEY.toByteArray(Charsets.UTF_8))
                )
            }
        }
    }

    @SuppressLint("GetInstance")
    private fun getLegacyCipherInstance(): Cipher {
        // Requests the "BC" provider by name; the lint suppression covers the warning that
        // GetInstance raises for ECB transformations.
        return Cipher.getInstance("AES/ECB/PKCS7Padding", "BC")
    }

    private fun generateKeyPair(keyAlias: String) {
        // Returns early so key material is generated at most once per alias.
        if (keyStore.containsAlias(keyAlias)) {
            return
        }

        // The GCM block mode and no-padding settings must match the "AES/GCM/NoPadding"
        // transformation in initCipherAES, or cipher init is rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEY_STORE_PROVIDER
            )
            val keyGenParameterSpec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build()
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
        } else {
            // The certificate is valid from now until 30 years ahead; the pre-23 spec requires
            // both dates.
            val start = Calendar.getInstance().clone() as Calendar
            val end = Calendar.getInstance().clone() as Calendar
            end.add(Calendar.YEAR, 30)

            // Request a pair of RSA keys to be created
            val keyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(X500Principal("CN=$keyAlias, O=Android Authority"))
                .setSerialNumber(BigInteger(1024, Random()))
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()

            // The generated pair is stored under the alias, and its public key is later read
            // through getCertificate.
            val keyPairGenerator = KeyPairGenerator.getInstance(
                "RSA",
                ANDROID_KEY_STORE_PROVIDER
            )
            keyPairGenerator.initialize(keyPairGeneratorSpec)
            keyPairGenerator.generateKeyPair()
        }
    }

    /**
     * Encrypt a specified [input] with RSA
     * @param input The ByteArray to be encrypted
     * @param keyAlias The alias of the key to be used for encryption
     * @return The encrypted bytes
     */
    private fun rsaEncrypt(input: ByteArray, keyAlias: String): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, getCertificate(keyAlias).publicKey)
        }
        // Closing the CipherOutputStream runs doFinal, which emits the RSA block; without close()
        // the returned array would be empty.
        val outputStream = ByteArrayOutputStream()
        val cipherOutputStream = CipherOutputStream(outputStream, cipher)
        cipherOutputStream.write(input)
        cipherOutputStream.close()
        return outputStream.toByteArray()
    }

    /**
     * Decrypt a specified [input] with RSA
     * @param input The ByteArray to be decrypted
     * @param keyAlias The alias of the key to be used for decryption
     * @return The decrypted bytes
     */
    private fun rsaDecrypt(input: ByteArray, keyAlias: String): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.DECRYPT_MODE, getPrivateKey(keyAlias))
        }
        // The output is decoded as UTF-8 text and encoded back, so the original bytes only survive
        // if they form valid UTF-8. That holds for the key built from a string in
        // createLegacyKeyAESEncrypted.
        CipherInputStream(ByteArrayInputStream(input), cipher).use { input ->
            InputStreamReader(input, Charsets.UTF_8).use { reader ->
                BufferedReader(reader).use {
                    return it.readText().toByteArray(Charsets.UTF_8)
                }
            }
        }
    }

    private fun getLegacyKeyAESEncrypted(keyAlias: String): ByteArray? {
        val encryptedKeyForKeyStore = getEncryptedKeyForKeyStore(keyAlias)
        return encryptedKeyForKeyStore?.let { Base64.decode(it, Base64.DEFAULT) }
    }

    private fun createLegacyKeyAESEncrypted(keyAlias: String): ByteArray {
        // SecretKeySpec later uses these UTF-8 bytes unchanged, so their length sets the AES key
        // size.
        val input = LEGACY_KEY_AES.toByteArray(Charsets.UTF_8)
        val secretKey = rsaEncrypt(input, keyAlias)
        // Saved under the prefixed key; for the default alias that is
        // "secret_key_nl.vallelix.socrates". apply() writes asynchronously.
        saveEncryptedKeyForKeyStore(keyAlias, Base64.encodeToString(secretKey, Base64.DEFAULT))
        return secretKey
    }

    private fun getPrivateKey(keyAlias: String): Key {
        // No password is used for keystore entries. This returns the AES secret key on API 23 and
        // up, and the RSA private key below that.
        return keyStore.getKey(keyAlias, null)
    }

    private fun getCertificate(keyAlias: String): Certificate {
        return keyStore.getCertificate(keyAlias)
    }

    private fun String.prefixedWithSecretKey() = SECRET_KEY_PREFIX.format(this)

    private fun getEncryptedKeyForKeyStore(keyAlias: String): String? =
        sharedPreferences.getString(keyAlias.prefixedWithSecretKey(), null)

    private fun saveEncryptedKeyForKeyStore(keyAlias: String, secret: String) {
        sharedPreferences.edit()
            .putString(keyAlias.prefixedWithSecretKey(), secret)
            .apply()
    }

    private fun String.asCipherInput(): ByteArray {
        return this.toByteArray(Charsets.UTF_8)
    }

    companion object {
        private const val KEY_ALIAS_VALLELIX = "nl.vallelix.socrates"
        private const val SECRET_KEY_PREFIX = "secret_key_%s"
        private const val ANDROID_KEY_STORE_PROVIDER = "AndroidKeyStore"
        private const val GCM_IV_KEY = "_Example_IV_"
        private const val LEGACY_KEY_AES = "<LEGACY_AES_KEY>"
    }
}
