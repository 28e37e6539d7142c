/*
 * Serves as LinkManager's database path: on each change to the referenced node it copies that
 * node's string children into LinkManager's fields.
 */
package com.dortedor.app.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class LinkFetchValueListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        LinkManager.apply {
            // A child that is absent or not a String becomes null through the safe cast, so the
            // elvis keeps the current value; the listener stays registered and repeats this on
            // every later change.
            telegramadmin = snapshot.child("telegramadmin").value as? String ?: telegramadmin
            telegramgroup = snapshot.child("telegramgroup").value as? String ?: telegramgroup
            website = snapshot.child("officialwebsite").value as? String ?: website
            appUpdate = snapshot.child("update").value as? String ?: appUpdate
            tvAds = snapshot.child("tvads").value as? String ?: tvAds
            premiumUserRing = snapshot.child("premiumUserRing").value as? String ?: premiumUserRing
        }
    }
    /**
     * Cancellation leaves the fields as they were.
     */
    override fun onCancelled(error: DatabaseError) {}
}
