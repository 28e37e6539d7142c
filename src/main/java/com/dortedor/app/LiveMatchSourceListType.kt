/*
 * Gives Gson a concrete generic type for parsing lists of LiveMatchSource.
 */
package com.dortedor.app

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.LiveMatchSource

internal class LiveMatchSourceListType : TypeToken<List<LiveMatchSource>>()
