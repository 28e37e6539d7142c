/*
 * Captures List<TvShow> as a runtime Type, so Gson can deserialize JSON into TV show lists.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.TvShow

class TvShowListTypeToken : TypeToken<List<TvShow>>()
