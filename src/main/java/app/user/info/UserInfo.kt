/*
 * Mutable holder of account fields: unset strings stay null, numbers stay 0.
 */
package app.user.info

class UserInfo {

    var gearId: String? = null

    var regId: String? = null

    var name: String? = null

    var expiresAt: Long = 0

    var level: Long = 0

    var status: Long = 0

    var externalLink: String? = null
}
