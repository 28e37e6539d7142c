/*
 * Captures List<LiveEvent> as a runtime Type, so Gson can deserialize JSON into a list of live
 * events.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.LiveEvent

class CacheFallbackLiveEventListTypeToken : TypeToken<List<LiveEvent>>()
