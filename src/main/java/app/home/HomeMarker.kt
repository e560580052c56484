package app.home

/**
 * Marker interface that declares no members.
 */
interface HomeMarker {
}
