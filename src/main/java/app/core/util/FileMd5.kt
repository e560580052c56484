/*
 * Computes a file's MD5 as 32 lowercase hex digits, or null when the file cannot be opened, mapped
 * or hashed.
 */
package app.core.util

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

/**
 * 校验文件MD5
 */
class FileMd5 {

    fun computeMd5(file: File): String? {
        var fis: FileInputStream? = null
        var md5: String? = null
        try {
            fis = FileInputStream(file)
            val buffer: MappedByteBuffer =
                fis.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
            val digest = MessageDigest.getInstance("MD5")
            digest.update(buffer)
            // Signum 1 keeps the value positive; toString(16) drops leading zeros, e.g. a digest
            // starting 0x0a gives 31 digits, which the loop below pads.
            val bigInt = BigInteger(1, digest.digest())
            md5 = bigInt.toString(16)
            // 补齐前导零至32位
            while (md5!!.length < 32) md5 = "0$md5"
        } catch (e: Exception) {
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
            }
        }
        return md5
    }

}
