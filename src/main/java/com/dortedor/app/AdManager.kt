/*
 * Holds one app-wide, mutable ad URL, which is null until some code assigns it.
 */
package com.dortedor.app

object AdManager {
    var currentAdUrl: String? = null
}
