package world.letsgo.booster.android.proxy

import j.c.c

import org.json.JSONObject

/**
 * Holds the JSONObject that applyConfig passes on. It has no body of its own.
 */
class ConfigSource(val config: JSONObject) : c<JSONObject>
