/*
 * Builds a map from lowercased category name to sort priority out of a Firebase value, then
 * re-sorts MovieRepository's category list with it. The value can be a comma-separated string,
 * where each position becomes the priority, or a node of children where either the key or the
 * value holds the integer. The shared priority map is replaced only when parsing produced at least
 * one entry, so an empty or failed read keeps the previous priorities. The list is re-sorted under
 * a lock on MovieRepository, and the result is posted to _categories.
 */
package com.dortedor.app.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class CategoryOrderListener : com.google.firebase.database.ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val newPriorityMap = mutableMapOf<String, Int>()
        try {
            // For example, "Action, drama ,,Kids" gives action:0, drama:1, kids:3. The empty name
            // is skipped but still uses up index 2.
            if (snapshot.value is String) {
                val orderList = snapshot.getValue(String::class.java)?.split(",")
                    ?.map { it.trim().lowercase() } ?: emptyList()
                orderList.forEachIndexed { index, name ->
                    if (name.isNotEmpty()) {
                        newPriorityMap[name] = index
                    }
                }
            } else {
                snapshot.children.forEach { child ->
                    val key = child.key ?: return@forEach
                    // Non-string values such as numbers are turned into their text, so a numeric 3
                    // is parsed as "3".
                    val value = child.value as? String ?: child.value.toString()
                    val keyInt = key.toIntOrNull()
                    val valInt = value.toIntOrNull()
                    // Child "0" with value "Action" gives action:0, and child "Drama" with value 2
                    // gives drama:2. When both key and value are numeric, the key text maps to the
                    // value. Children where neither is numeric are ignored.
                    if (keyInt != null && valInt == null) {
                        newPriorityMap[value.trim().lowercase()] = keyInt
                    } else if (valInt != null) {
                        newPriorityMap[key.trim().lowercase()] = valInt
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MovieRepository", "Error parsing category order", e)
        }

        // A parse exception still reaches here with whatever entries were added before it was
        // thrown.
        if (newPriorityMap.isNotEmpty()) {
            MovieRepository.categoryPriorityMap.clear()
            MovieRepository.categoryPriorityMap.putAll(newPriorityMap)
            synchronized(MovieRepository) {
                if (MovieRepository.categoryList.isNotEmpty()) {
                    val newList = MovieRepository.categoryList.toMutableList()
                    // release_new is taken out before sorting and put back at index 0, so it stays
                    // first whatever the priorities say.
                    val releaseNewCat = newList.find { it.id == "release_new" }
                    if (releaseNewCat != null) newList.remove(releaseNewCat)
                    newList.sortWith(MovieRepository.getCategoryComparator())
                    if (releaseNewCat != null) newList.add(0, releaseNewCat)
                    MovieRepository.categoryList = newList
                    // Posts a copy, so observers never hold the list that later re-sorts replace.
                    MovieRepository._categories.postValue(MovieRepository.categoryList.toList())
                }
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        // Do nothing
    }
}
