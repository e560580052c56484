/*
 * Holds one mutable event: an EventKind paired with its string value.
 */
package app.home

class EventHolder(var event: Pair<EventKind, String>) {}
