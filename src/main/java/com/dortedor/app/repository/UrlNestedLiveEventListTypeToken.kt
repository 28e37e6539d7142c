/*
 * Captures List<LiveEvent> for Gson. LiveEventsCallback uses it for the array found under a key of
 * an object.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.LiveEvent

class UrlNestedLiveEventListTypeToken : TypeToken<List<LiveEvent>>()
