/*
 * Captures List<LiveEvent> for Gson. LiveEventsCallback uses it when the body is a top-level
 * array.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.LiveEvent

class UrlLiveEventListTypeToken : TypeToken<List<LiveEvent>>()
