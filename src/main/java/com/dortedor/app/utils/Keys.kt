/*
 * Returns a string from a native library loaded on first object access.
 */
package com.dortedor.app.utils

object Keys {
    init {
        System.loadLibrary("secure-lib")
    }

    external fun getOmnixSecret(): String
}
