/*
 * Declares Marker, an empty interface with no members to implement.
 */
package app.account.service

interface Marker
