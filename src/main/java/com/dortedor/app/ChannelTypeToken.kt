/*
 * Gson type token for a map of string keys to lists of TvChannel.
 */
package com.dortedor.app

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.TvChannel

class ChannelTypeToken : TypeToken<Map<String, List<TvChannel>>>()
