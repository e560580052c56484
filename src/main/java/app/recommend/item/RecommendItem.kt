package app.recommend.item

/**
 * One invitee row: the invitee's name, the hours their purchases gave this account, and when they
 * entered the invite (seconds).
 */
class RecommendItem(val user: String, val hours: Long, val timestamp: Long)
