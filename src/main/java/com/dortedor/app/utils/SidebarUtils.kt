/*
 * Offers setupSidebar, which takes an Activity and does nothing.
 */
package com.dortedor.app.utils

import android.app.Activity

object SidebarUtils {

    /**
     * No-op.
     */
    fun setupSidebar(activity: Activity) {
    }
}
