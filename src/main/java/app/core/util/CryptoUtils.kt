/*
 * Turns a text key into an AES key and uses it to encrypt or decrypt one string per call, with the
 * cipher text carried as Base64.
 */
package app.core.util

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The log file's per-line encryption: AES with a key made by SHA-256 of the key text, written as
 * Base64 text.
 */
object CryptoUtils {

    /**
     * Mode 1 encrypts text, mode 2 decrypts what mode 1 wrote with the same key.
     */
    fun crypt(text: String, key: String, mode: Int): String {
        // SHA-256 always yields 32 bytes, so any key text becomes a 256-bit AES key, and the same
        // text always gives the same key.
        val secretKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // Any mode other than 1 takes the decrypt branch. A wrong key or damaged text makes the
        // Base64 decoder or doFinal throw.
        return if (mode == 1) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            String(cipher.doFinal(Base64.getDecoder().decode(text)), Charsets.UTF_8)
        }
    }
}
