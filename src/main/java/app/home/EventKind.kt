/*
 * The two kinds an EventHolder's event pair can carry.
 */
package app.home

enum class EventKind{IP, ACCOUNTNAME}
