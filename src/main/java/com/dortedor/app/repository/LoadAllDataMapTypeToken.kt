/*
 * Captures Map<String, List<Movie>> as a runtime Type, so Gson can deserialize string-keyed movie
 * lists.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.Movie

class LoadAllDataMapTypeToken : TypeToken<Map<String, List<Movie>>>()
