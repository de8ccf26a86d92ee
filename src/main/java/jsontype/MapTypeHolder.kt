package jsontype

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

/**
 * The stored alarms: keyed by the alarm id as an Int, each value {"title", "body", "time"}. The
 * values stay JsonElements, so a time in epoch millis is written back exactly as it was read.
 */
class MapTypeHolder : TypeToken<MutableMap<Int, MutableMap<String, JsonElement>>>()
