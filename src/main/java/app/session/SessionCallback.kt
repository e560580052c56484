/*
 * Declares no members; SessionManager keeps an optional reference of this type.
 */
package app.session

interface SessionCallback {

}
