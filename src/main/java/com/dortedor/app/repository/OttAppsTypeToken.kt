/*
 * Gson type token describing a list of OttApp objects.
 */
package com.dortedor.app.repository

import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.OttApp

class OttAppsTypeToken : TypeToken<List<OttApp>>()
