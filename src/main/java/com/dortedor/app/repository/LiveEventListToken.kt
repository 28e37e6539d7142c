package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.LiveEvent

/**
 * This keeps the List<LiveEvent> element type available to Gson, which erasure would otherwise
 * lose.
 */
class LiveEventListToken : TypeToken<List<LiveEvent>>()
