/*
 * Sets up D-pad focus handling for RecyclerView lists on Android TV, for both flat lists and
 * horizontal rows nested inside an outer list. setupRecyclerView configures a list once, and
 * setupItemFocus attaches a focus-change listener and a key listener to each item view. On a key
 * press, the key listener looks at the item's parent RecyclerView and its layout manager. For up
 * or down inside a horizontal row, it first asks handleVerticalNavigationInHorizontalList to jump
 * to the matching item in the neighbouring row. Otherwise it checks the native FocusFinder
 * candidate, or scrolls and then requests focus after 150 ms. The object holds no state, so every
 * call works only on the views passed in.
 */
package com.dortedor.app.utils

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlin.math.max

/**
 * Helper for Android TV focus behavior.
 */
object TvFocusHelper {

    /**
     * Searches depth-first and returns the first RecyclerView in pre-order, which may be the view
     * itself. It returns null for a null view or when no RecyclerView is found, so callers can
     * pass a possibly missing item view directly.
     */
    private fun findNestedRecyclerView(view: View?): RecyclerView? {
        if (view == null) return null
        if (view is RecyclerView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findNestedRecyclerView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Moves focus from item v in the horizontal list rv to the item at the same adapter index in
     * the adjacent row of the enclosing list. Direction -1 means up and 1 means down. Returns true
     * when the key is taken, even if focus lands only later or not at all, and false so the caller
     * falls back to its own handling.
     */
    private fun handleVerticalNavigationInHorizontalList(v: View, rv: RecyclerView, direction: Int): Boolean {
        var parentRv: RecyclerView? = null
        // Walks up the view tree to find the nearest RecyclerView that encloses rv, which is the
        // outer list whose items are rows.
        var currentParent: ViewParent? = rv.parent
        while (currentParent != null) {
            if (currentParent is RecyclerView) {
                parentRv = currentParent
                break
            }
            currentParent = currentParent.parent
        }
        
        if (parentRv != null) {
            val parentAdapter = parentRv.adapter ?: return false
            val parentLayoutManager = parentRv.layoutManager ?: return false
            
            var childOfParentRv: View = rv
            // Climbs from rv to the direct child of the outer list, which is the row item view.
            // The climb also stops at a parent that is not a View, such as the window root.
            while (childOfParentRv.parent !== parentRv && childOfParentRv.parent is View) {
                childOfParentRv = childOfParentRv.parent as View
            }

            // If the native focus search stays inside the same parent item, let the system handle it
            val focusDirection = if (direction == 1) View.FOCUS_DOWN else View.FOCUS_UP
            val nextNative = FocusFinder.getInstance().findNextFocus(v.rootView as ViewGroup, v, focusDirection)
            // If the native search lands somewhere inside the same row item, for example a button
            // below the row in the same card, the system's normal move is kept.
            if (nextNative != null) {
                var isInsideSameParentChild = false
                var current: ViewParent? = nextNative.parent
                while (current != null) {
                    if (current == childOfParentRv) {
                        isInsideSameParentChild = true
                        break
                    }
                    // Stops at the outer list, so a candidate in a different row is never counted
                    // as inside this row.
                    if (current == parentRv) break
                    current = current.parent
                }
                if (isInsideSameParentChild) return false
            }
            
            // Yields NO_POSITION when the row view is not currently an adapter child of the outer
            // list, and then the method returns false.
            val currentParentPos = parentRv.getChildAdapterPosition(childOfParentRv)
            if (currentParentPos != RecyclerView.NO_POSITION) {
                val nextParentPos = currentParentPos + direction
                // Example: on row 0 with direction -1, nextParentPos is -1 and out of range, so
                // the method returns false and the caller's checks run.
                if (nextParentPos in 0 until parentAdapter.itemCount) {
                    // This index is reused in the next row so focus keeps its column. Item 3 of
                    // row 5 goes to item 3 of row 6 when that item is laid out, and to item 0
                    // otherwise.
                    val currentIdx = rv.getChildAdapterPosition(v)
                    
                    val nextParentView = parentLayoutManager.findViewByPosition(nextParentPos)
                    if (nextParentView != null) {
                        val nestedRv = findNestedRecyclerView(nextParentView)
                        if (nestedRv != null) {
                            val targetChild = nestedRv.layoutManager?.findViewByPosition(currentIdx) 
                                ?: nestedRv.layoutManager?.findViewByPosition(0)
                            if (targetChild != null) {
                                targetChild.requestFocus()
                                return true
                            }
                        }
                        // Reached when the next row has no nested list or no laid-out target item,
                        // so the row view itself is asked to take focus.
                        nextParentView.requestFocus()
                    } else {
                        // The next row is not laid out yet. The outer list scrolls first, and the
                        // row is looked up again 150 ms later.
                        parentRv.smoothScrollToPosition(nextParentPos)
                        val delayTime = 150L
                        parentRv.postDelayed({
                            val scrolledParentView = parentLayoutManager.findViewByPosition(nextParentPos)
                            // If the row is still not laid out after the delay, scrolledParentView
                            // is null, the search returns null, and no view is asked for focus.
                            val nestedRv = findNestedRecyclerView(scrolledParentView)
                            if (nestedRv != null) {
                                val targetChild = nestedRv.layoutManager?.findViewByPosition(currentIdx) 
                                    ?: nestedRv.layoutManager?.findViewByPosition(0)
                                if (targetChild != null) {
                                    targetChild.requestFocus()
                                    return@postDelayed
                                }
                            }
                            scrolledParentView?.requestFocus()
                        }, delayTime)
                    }
                    // The key is consumed in both branches once the next row exists in the
                    // adapter, even though the delayed focus request may not succeed.
                    return true
                }
            }
        }
        // Reached with no enclosing list, no adapter or layout manager, an unknown row position,
        // or no row in that direction.
        return false
    }

    /**
     * Configure a RecyclerView for TV focus handling.
     */
    fun setupRecyclerView(recyclerView: RecyclerView) {
        // Preserve focus after layout recalculations
        recyclerView.setPreserveFocusAfterLayout(true)
        
        // Disable change animations
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.apply {
            // With change animations off, a changed item is rebound in its existing view holder
            // instead of being swapped for a new view. This lets a focused item keep its focus
            // across updates.
            supportsChangeAnimations = false
        }
        
        // Children get focus first; the RecyclerView only takes it when no child wants it
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        
        // Don't recycle views of view type 0
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
    }

    /**
     * Apply standard TV focus behavior to an item view.
     * Includes scale animation, focusable config, and optional background resource.
     *
     * @param itemView The view to configure
     * @param scaleOnFocus Scale factor when focused (default 1.08f)
     * @param focusElevation Elevation on focus (default 12f)
     * @param normalElevation Elevation when not focused (default 4f)
     * @param focusBackgroundRes Optional background drawable on focus
     * @param onFocus Optional callback to run additional logic on focus change
     */
    fun setupItemFocus(
        itemView: View,
        scaleOnFocus: Float = 1.08f,
        focusElevation: Float = 12f,
        normalElevation: Float = 4f,
        focusBackgroundRes: Int? = null,
        onFocus: ((View, Boolean) -> Unit)? = null
    ) {
        // Each call replaces any focus-change and key listeners already set on the view.
        itemView.apply {
            isFocusable = true
            // Child items are not focusable in touch mode
            isFocusableInTouchMode = false

            setOnFocusChangeListener { view, hasFocus ->
                onFocus?.invoke(view, hasFocus)

                // The caller's onFocus runs before the scale, elevation and background changes, on
                // both gaining and losing focus.
                if (hasFocus) {
                    // Scales about the view's pivot, which is its centre unless set otherwise,
                    // over 150 ms. Losing focus animates back to 1.0.
                    view.animate()
                        .scaleX(scaleOnFocus)
                        .scaleY(scaleOnFocus)
                        .setDuration(150)
                        .start()
                    view.elevation = focusElevation
                    focusBackgroundRes?.let { view.setBackgroundResource(it) }
                } else {
                    view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                    view.elevation = normalElevation
                    // Resource 0 removes the background, so when focusBackgroundRes is given the
                    // view has no background while unfocused.
                    focusBackgroundRes?.let { view.setBackgroundResource(0) }
                }
            }

            // Handle D-pad directional navigation at item level
            setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only a direct child of a RecyclerView gets list-specific handling. For any
                    // other item, rv is null and only the FocusFinder checks apply.
                    val rv = v.parent as? RecyclerView
                    val layoutManager = rv?.layoutManager
                    // GridLayoutManager extends LinearLayoutManager, so a grid also counts as
                    // vertical or horizontal here. This is why the row-jump and left/right paths
                    // also check !isGrid.
                    val isVertical = layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.VERTICAL
                    val isHorizontal = layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL
                    val isGrid = layoutManager is GridLayoutManager

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            if (rv != null && isHorizontal && !isGrid) {
                                // If the helper does not take the key, the ordinary upward search
                                // below still runs.
                                if (handleVerticalNavigationInHorizontalList(v, rv, -1)) return@setOnKeyListener true
                            }

                            // If the native candidate for "up" sits lower on screen than v, the
                            // key is consumed so focus does not jump backwards. Otherwise the
                            // listener returns false and the system moves focus.
                            val nextFocus = FocusFinder.getInstance().findNextFocus(v.rootView as ViewGroup, v, View.FOCUS_UP)
                            if (nextFocus != null) {
                                val vLoc = IntArray(2); v.getLocationOnScreen(vLoc)
                                val nextLoc = IntArray(2); nextFocus.getLocationOnScreen(nextLoc)
                                if (nextLoc[1] > vLoc[1]) return@setOnKeyListener true
                            } else if (rv != null && (isVertical || isGrid)) {
                                val adapter = rv.adapter ?: return@setOnKeyListener false
                                val currentPos = rv.getChildAdapterPosition(v)
                                if (currentPos != RecyclerView.NO_POSITION && currentPos > 0) {
                                    val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
                                    // Moves up one grid row. Example with span 4: position 6 goes
                                    // to 2, while position 2 is already in the first row and keeps
                                    // focus.
                                    val nextPos = max(currentPos - spanCount, 0)
                                    if (nextPos / spanCount == currentPos / spanCount) return@setOnKeyListener true
                                    // The target may be off screen, so focus is requested 150 ms
                                    // after the scroll starts. If the view is still not laid out
                                    // by then, nothing gets focus, although the key was already
                                    // consumed.
                                    rv.smoothScrollToPosition(nextPos)
                                    rv.postDelayed({
                                        layoutManager?.findViewByPosition(nextPos)?.requestFocus()
                                    }, 150)
                                    return@setOnKeyListener true
                                }
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (rv != null && isHorizontal && !isGrid) {
                                if (handleVerticalNavigationInHorizontalList(v, rv, 1)) return@setOnKeyListener true
                            }

                            val nextFocus = FocusFinder.getInstance().findNextFocus(v.rootView as ViewGroup, v, View.FOCUS_DOWN)
                            if (nextFocus != null) {
                                val vLoc = IntArray(2); v.getLocationOnScreen(vLoc)
                                val nextLoc = IntArray(2); nextFocus.getLocationOnScreen(nextLoc)
                                // Same guard as for up: a "down" candidate that sits higher on
                                // screen than v is refused by consuming the key.
                                if (nextLoc[1] < vLoc[1]) return@setOnKeyListener true
                            } else if (rv != null && (isVertical || isGrid)) {
                                val adapter = rv.adapter ?: return@setOnKeyListener true
                                val currentPos = rv.getChildAdapterPosition(v)
                                if (currentPos != RecyclerView.NO_POSITION && currentPos < adapter.itemCount - 1) {
                                    val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
                                    // Example with span 4 and 11 items: position 6 goes to min(10,
                                    // 10) = 10, while position 9 is already in the last row and
                                    // keeps focus.
                                    val nextPos = Math.min(currentPos + spanCount, adapter.itemCount - 1)
                                    // With span 1, nextPos is always currentPos + 1 and lies in
                                    // another row, so this guard only acts in grids.
                                    if (nextPos / spanCount == currentPos / spanCount) return@setOnKeyListener true
                                    rv.smoothScrollToPosition(nextPos)
                                    rv.postDelayed({
                                        layoutManager?.findViewByPosition(nextPos)?.requestFocus()
                                    }, 150)
                                    return@setOnKeyListener true
                                }
                                // Reached on the last item or when its position is unknown. The
                                // key is consumed, so focus stays put instead of leaving the list.
                                return@setOnKeyListener true
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            val nextFocus = FocusFinder.getInstance().findNextFocus(v.rootView as ViewGroup, v, View.FOCUS_LEFT)
                            if (nextFocus != null) {
                                val vLoc = IntArray(2); v.getLocationOnScreen(vLoc)
                                val nextLoc = IntArray(2); nextFocus.getLocationOnScreen(nextLoc)
                                // A "left" candidate that lies further right on screen is refused,
                                // which keeps focus in place.
                                if (nextLoc[0] > vLoc[0]) return@setOnKeyListener true
                            } else if (rv != null && isHorizontal && !isGrid) {
                                val adapter = rv.adapter ?: return@setOnKeyListener false
                                val currentPos = rv.getChildAdapterPosition(v)
                                if (currentPos != RecyclerView.NO_POSITION && currentPos > 0) {
                                    val nextPos = currentPos - 1
                                    // Scrolls first so the previous item is laid out, then focuses
                                    // it after 150 ms, the same pattern used for up and down.
                                    rv.smoothScrollToPosition(nextPos)
                                    rv.postDelayed({
                                        layoutManager?.findViewByPosition(nextPos)?.requestFocus()
                                    }, 150)
                                    return@setOnKeyListener true
                                }
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            val nextFocus = FocusFinder.getInstance().findNextFocus(v.rootView as ViewGroup, v, View.FOCUS_RIGHT)
                            if (nextFocus != null) {
                                val vLoc = IntArray(2); v.getLocationOnScreen(vLoc)
                                val nextLoc = IntArray(2); nextFocus.getLocationOnScreen(nextLoc)
                                // A "right" candidate that lies further left on screen is refused,
                                // which keeps focus in place.
                                if (nextLoc[0] < vLoc[0]) return@setOnKeyListener true
                            } else if (rv != null && isHorizontal && !isGrid) {
                                val adapter = rv.adapter ?: return@setOnKeyListener true
                                val currentPos = rv.getChildAdapterPosition(v)
                                if (currentPos != RecyclerView.NO_POSITION && currentPos < adapter.itemCount - 1) {
                                    val nextPos = currentPos + 1
                                    rv.smoothScrollToPosition(nextPos)
                                    rv.postDelayed({
                                        layoutManager?.findViewByPosition(nextPos)?.requestFocus()
                                    }, 150)
                                    return@setOnKeyListener true
                                }
                                // At the last item, or with an unknown position, the key is
                                // consumed so focus does not leave the row to the right.
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                // Key-up events, other keys, and cases not handled above return false, so the
                // system's default focus navigation runs.
                false
            }
        }
    }
}
