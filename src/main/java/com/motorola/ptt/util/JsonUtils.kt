package com.motorola.ptt.util

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The member [key] of this object, or null when it is missing or JSON null. */
operator fun JsonObject.invoke(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
