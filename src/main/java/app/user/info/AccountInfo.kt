/*
 * A Serializable holder of five nullable strings, all null until set; because it is Serializable,
 * it can be put into an Intent or a Bundle.
 */
package app.user.info

import java.io.Serializable

/**
 * The app-upgrade info of the settings request: the latest version, its title and message, where
 * to download it (url) and the file's md5 (fileName, as the downloader takes it).
 */
class AccountInfo : Serializable {
    var version: String? = null
    var title: String? = null
    var message: String? = null
    var url: String? = null
    var fileName: String? = null
}
