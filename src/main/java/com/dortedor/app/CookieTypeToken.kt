/*
 * Gson type token describing a map from string keys to string values.
 */
package com.dortedor.app

import com.google.gson.reflect.TypeToken

class CookieTypeToken : TypeToken<Map<String, String>>()
