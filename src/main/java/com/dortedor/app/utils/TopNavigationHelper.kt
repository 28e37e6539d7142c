/*
 * Sets up the shared navigation UI for an activity. It shows either the bottom bar or the TV
 * header depending on UI mode and orientation, and pushes the bars clear of the system bars using
 * window insets. It also attaches tab clicks that switch activities, toggles an inline search mode
 * inside the nav bar, and then restyles every tab to mark the active one. setupNavigation is the
 * single entry point, and the private helpers run only from it. Every view is looked up by ID, so
 * a layout may leave any of them out and the matching step is skipped. It must run after the
 * layout is inflated.
 */
package com.dortedor.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dortedor.app.HomeActivity
import com.dortedor.app.LiveActivity
import com.dortedor.app.R
import com.dortedor.app.SearchActivity
import com.dortedor.app.TvChannelsActivity

object TopNavigationHelper {

    /**
     * activeTabId should be one of the four top_nav_* IDs. Any other value leaves every tab
     * unselected, in white at alpha 0.8.
     */
    fun setupNavigation(activity: AppCompatActivity, activeTabId: Int) {
        val bottomNavBar = activity.findViewById<View>(R.id.bottom_navigation_bar)
        val tvHeaderNav = activity.findViewById<View>(R.id.tv_header_navigation)
        
        // Detect TV Mode or Landscape Mode
        val isLandscape = activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // The safe cast turns a missing UiModeManager into null, which never equals the TV mode
        // type, so in that case orientation alone decides.
        val isTv = (activity.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager)?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

        // If TV mode or Landscape, show horizontal top header; otherwise show standard bottom bar for Mobile Portrait
        if (isTv || isLandscape) {
            bottomNavBar?.visibility = View.GONE
            tvHeaderNav?.visibility = View.VISIBLE
        } else {
            bottomNavBar?.visibility = View.VISIBLE
            tvHeaderNav?.visibility = View.GONE
        }

        // Apply the bottom system bar inset as the bottom bar's bottom margin
        bottomNavBar?.let { navBar ->
            ViewCompat.setOnApplyWindowInsetsListener(navBar) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Only margin-capable layout params can take the inset. Any other params leave the
                // bar unchanged rather than failing.
                val layoutParams = v.layoutParams as? ViewGroup.MarginLayoutParams
                if (layoutParams != null) {
                    // The margin is replaced rather than added to, so repeated inset dispatches
                    // don't make it grow. Any bottom margin set in XML is overwritten.
                    layoutParams.bottomMargin = systemBars.bottom
                    v.layoutParams = layoutParams
                }
                // The insets are returned unconsumed, so child and sibling views still receive
                // them.
                insets
            }
        }

        // Apply insets to top navigation bar
        val topNavBar = activity.findViewById<View>(R.id.top_navigation_bar)
        topNavBar?.let { applyTopInsets(it) }

        // Both strips get click listeners even while hidden. This way a tab works in whichever
        // strip the mode check made visible.
        val containers = listOfNotNull(bottomNavBar, tvHeaderNav)

        // Set click actions on buttons with simple screen navigation transitions
        containers.forEach { container ->
            container.findViewById<View>(R.id.top_nav_home)?.setOnClickListener {
                navigate(activity, HomeActivity::class.java)
            }
            container.findViewById<View>(R.id.top_nav_tv)?.setOnClickListener {
                navigate(activity, TvChannelsActivity::class.java)
            }
            container.findViewById<View>(R.id.top_nav_live)?.setOnClickListener {
                navigate(activity, LiveActivity::class.java)
            }
            container.findViewById<View>(R.id.top_nav_tv_pro)?.setOnClickListener {
                navigate(activity, com.dortedor.app.TvProActivity::class.java)
            }
        }

        // Setup universal search navigation trigger
        val btnSearch = activity.findViewById<android.widget.ImageView>(R.id.nav_btn_search)
        // On the two TvPro screens the search button gets no listener at all. The button is looked
        // up on the whole activity, not inside the nav containers.
        if (activity !is com.dortedor.app.TvProActivity && activity !is com.dortedor.app.TvProChannelListActivity) {
            btnSearch?.setOnClickListener {
                if (activity is com.dortedor.app.HomeActivity) {
                    // Start SearchActivity as a full-screen page on Home Activity
                    val intent = Intent(activity, SearchActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    // On other pages, switch the nav bar UI into a search text field
                    val normalLayout = activity.findViewById<View>(R.id.normal_nav_layout)
                    val searchLayout = activity.findViewById<View>(R.id.search_mode_layout)
                    // Screens whose layout has no et_search fall back to et_search_live.
                    val searchInput = activity.findViewById<View>(R.id.et_search) ?: activity.findViewById<View>(R.id.et_search_live)
                    // If either layout is missing, the click does nothing: no focus change and no
                    // keyboard.
                    if (normalLayout != null && searchLayout != null) {
                        normalLayout.visibility = View.GONE
                        searchLayout.visibility = View.VISIBLE
                        // Focus goes to the input before showSoftInput, because the keyboard
                        // attaches to the focused view.
                        searchInput?.requestFocus()
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                        imm?.showSoftInput(searchInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }

        val btnCloseSearch = activity.findViewById<View>(R.id.btn_close_search)
        // The keyboard is hidden even when the layouts aren't found. Any view's window token
        // identifies the window whose input should close.
        btnCloseSearch?.setOnClickListener {
            val normalLayout = activity.findViewById<View>(R.id.normal_nav_layout)
            val searchLayout = activity.findViewById<View>(R.id.search_mode_layout)
            if (normalLayout != null && searchLayout != null) {
                searchLayout.visibility = View.GONE
                normalLayout.visibility = View.VISIBLE
            }
            
            // Hide keyboard automatically
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            imm?.hideSoftInputFromWindow(btnCloseSearch.windowToken, 0)
        }

        // Highlight active state on both strips
        updateActiveState(activity, activeTabId)
    }

    /**
     * Tapping the tab of the screen already shown is a no-op, since the classes match. Example:
     * Home → Tv → Live keeps Home, but Tv finishes when Live starts, so Back from Live returns to
     * Home.
     */
    private fun navigate(currentActivity: Activity, targetClass: Class<*>) {
        if (currentActivity.javaClass != targetClass) {
            val intent = Intent(currentActivity, targetClass)
            currentActivity.startActivity(intent)
            // Keep HomeActivity in the back stack; other screens are finished
            if (currentActivity !is HomeActivity) {
                currentActivity.finish()
            }
            // This has to follow startActivity/finish so that the fade applies to the transition
            // they just triggered.
            currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * The containers are looked up again here rather than passed in, so both strips are restyled
     * whichever one is visible.
     */
    private fun updateActiveState(activity: Activity, activeTabId: Int) {
        val navIds = intArrayOf(R.id.top_nav_home, R.id.top_nav_tv, R.id.top_nav_live, R.id.top_nav_tv_pro)
        val bottomNavBar = activity.findViewById<View>(R.id.bottom_navigation_bar)
        val tvHeaderNav = activity.findViewById<View>(R.id.tv_header_navigation)
        val containers = listOfNotNull(bottomNavBar, tvHeaderNav)

        containers.forEach { container ->
            navIds.forEach { id ->
                val layout = container.findViewById<View>(id)
                if (layout != null) {
                    // Find children references
                    val (iconId, textId, glowId) = when (id) {
                        R.id.top_nav_home -> Triple(R.id.icon_home, R.id.text_home, R.id.glow_home)
                        R.id.top_nav_tv -> Triple(R.id.icon_tv, R.id.text_tv, R.id.glow_tv)
                        R.id.top_nav_live -> Triple(R.id.icon_live, R.id.text_live, R.id.glow_live)
                        R.id.top_nav_tv_pro -> Triple(R.id.icon_tv_pro, R.id.text_tv_pro, R.id.glow_tv_pro)
                        else -> Triple(0, 0, 0)
                    }

                    val icon = container.findViewById<View>(iconId)
                    val text = container.findViewById<android.widget.TextView>(textId)
                    val glow = container.findViewById<View>(glowId)

                    // Example: with activeTabId = R.id.top_nav_live, each container shows the live
                    // tab selected, in the highlight color, with its glow visible and alpha 1.0.
                    // The other three tabs get white, no glow and alpha 0.8.
                    val isActive = (id == activeTabId)
                    // The selected state lets state-list drawables and colors in the layout react,
                    // on top of the explicit styling below.
                    layout.isSelected = isActive
                    icon?.isSelected = isActive
                    text?.isSelected = isActive

                    if (isActive) {
                        // Both branches set the same font. Only the color, glow and alpha differ
                        // between active and inactive.
                        val customFont = androidx.core.content.res.ResourcesCompat.getFont(activity, com.dortedor.app.R.font.ebgaramond_variablefont_wght)
                        text?.typeface = customFont
                        text?.setTextColor(android.graphics.Color.parseColor("#FFD700"))
                        // An ImageView icon is tinted through a color filter, while a TextView
                        // icon takes a text color. Any other view type only receives the selected
                        // state.
                        if (icon is android.widget.ImageView) {
                            icon.setColorFilter(android.graphics.Color.parseColor("#FFD700"))
                        } else if (icon is android.widget.TextView) {
                            icon.setTextColor(android.graphics.Color.parseColor("#FFD700"))
                        }
                        glow?.visibility = View.VISIBLE
                        layout.alpha = 1.0f
                    } else {
                        val customFont = androidx.core.content.res.ResourcesCompat.getFont(activity, com.dortedor.app.R.font.ebgaramond_variablefont_wght)
                        text?.typeface = customFont
                        text?.setTextColor(android.graphics.Color.WHITE)
                        if (icon is android.widget.ImageView) {
                            icon.setColorFilter(android.graphics.Color.WHITE)
                        } else if (icon is android.widget.TextView) {
                            icon.setTextColor(android.graphics.Color.WHITE)
                        }
                        glow?.visibility = View.GONE
                        layout.alpha = 0.8f
                    }
                }
            }
        }
    }

    /**
     * Applies only to top_navigation_bar, which setupNavigation passes in when the layout has one.
     */
    private fun applyTopInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // Extend the header behind the status bar: top padding pushes the content down,
            // and a fixed height grows by the status bar's height.
            v.setPadding(
                v.paddingLeft,
                systemBars.top,
                v.paddingRight,
                v.paddingBottom
            )
            
            // The fallback params have WRAP_CONTENT height, which fails the check below, so a view
            // without params only gets the padding.
            val lp = v.layoutParams ?: android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Only fixed heights are rewritten. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are
            // skipped.
            if (lp.height > 0) {
                // The base is a hard-coded 60dp, so any fixed height from XML is replaced, not
                // extended. Example: density 2.75 gives 165 px, and a 66 px status bar makes the
                // height 231 px. The result is recomputed on each dispatch, so it doesn't
                // accumulate.
                val baseHeightPx = (60 * v.context.resources.displayMetrics.density).toInt()
                lp.height = baseHeightPx + systemBars.top
                v.layoutParams = lp
            }
            insets
        }
    }
}
