/*
 * Runs the app's home screen: it inflates one header view holding an auto-scrolling banner pager
 * and horizontal rows for apps, TV shows, new releases and platforms, and hands that header to the
 * adapter of a vertical category list. Every part is filled from LiveData on a MovieViewModel, and
 * each observer writes straight into lateinit views and adapters, so onCreate must build them
 * before setupObservers runs. One main-thread Handler drives the banner loop; onResume starts it,
 * and onPause and swipes stop it. Drawer rows, side menu items and MENU keys open other screens or
 * one of several dialogs that build playlist, stream or server intents.
 */
package com.dortedor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.dortedor.app.adapter.BannerAdapter
import com.dortedor.app.adapter.MovieAdapter
import com.dortedor.app.adapter.OttAppAdapter
import com.dortedor.app.adapter.PlatformAdapter
import com.dortedor.app.adapter.SectionData
import com.dortedor.app.adapter.TvShowAdapter
import com.dortedor.app.adapter.UniversalCategoryAdapter
import com.dortedor.app.model.Movie
import com.dortedor.app.model.OttApp
import com.dortedor.app.model.TvShow
import com.dortedor.app.remote.RemoteActivity
import com.dortedor.app.remote.RemoteService
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import com.dortedor.app.utils.SidebarUtils
import com.dortedor.app.utils.TopNavigationHelper
import com.dortedor.app.utils.TvFocusHelper
import com.dortedor.app.viewmodel.MovieViewModel
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HomeActivity"
    }

    private lateinit var viewModel: MovieViewModel

    // UI Components
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var menuButton: ImageView
    private lateinit var searchButton: ImageView
    /**
     * Inflated once in initializeViews; the banner pager, indicator dots and every section row are
     * looked up through it, so it must exist before setupHomeSectionHeaders and the row setup
     * methods run.
     */
    private var headerView: View? = null

    // Adapters
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var categoryAdapter: UniversalCategoryAdapter

    private lateinit var ottAppAdapter: OttAppAdapter
    private lateinit var tvShowAdapter: TvShowAdapter

    private lateinit var platformAdapter: PlatformAdapter

    private lateinit var layoutYourApps: LinearLayout
    private lateinit var rvYourApps: RecyclerView

    private lateinit var layoutTvShows: LinearLayout
    private lateinit var rvTvShows: RecyclerView
    private lateinit var releaseNewAdapter: MovieAdapter
    private lateinit var layoutReleaseNew: LinearLayout
    private lateinit var rvReleaseNew: RecyclerView
    private lateinit var layoutPlatforms: LinearLayout
    private lateinit var rvPlatforms: RecyclerView
    private lateinit var rvMainCategories: RecyclerView

    /**
     * Set just before this activity finishes in showForceUpdateDialog, so a version check that
     * completes later does not start the update screen a second time.
     */
    private var isUpdateDialogShowing = false

    // Banner Auto Scroll
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * One step of the banner auto-scroll: it moves the pager forward one page and then posts
     * itself again through scheduleBannerScroll, so once started it repeats every 3 seconds until
     * stopBannerScroll removes it. The pager is parked near the middle of a very large position
     * range in setupObservers, so currentItem + 1 is never wrapped here.
     */
    private val bannerRunnable = Runnable {
        try {
            // Stop the loop until the adapter and pager exist
            if (!::bannerAdapter.isInitialized || !::bannerViewPager.isInitialized) {
                return@Runnable
            }
            // With no banners the pager is left where it is, but the loop below still reschedules
            // itself.
            if (bannerAdapter.getRealCount() > 0) {
                val currentItem = bannerViewPager.currentItem
                bannerViewPager.setCurrentItem(currentItem + 1, true) // true = smooth animation
            }
        } catch (e: Exception) {
            Log.e(TAG, "Banner scroll error", e)
        }
        scheduleBannerScroll() // Schedule next scroll regardless of success
    }

    /**
     * Assigned in initializeViews; bannerRunnable checks isInitialized before touching it, because
     * onResume can post the runnable even when onCreate stopped early after a failed inflation.
     */
    private lateinit var bannerViewPager: ViewPager2

    /**
     * Backing lists given to OttAppAdapter, TvShowAdapter and PlatformAdapter when they are built;
     * the observers clear and refill them and then pass them to the adapters' update methods.
     */
    private val ottAppsList = mutableListOf<OttApp>()
    private val tvShowsList = mutableListOf<TvShow>()
    private val platformsList = mutableListOf<OttApp>()

    private var isOnHomeScreen = true

    /**
     * Preference file and key names used by showLogoutDialog, which writes false under
     * IS_SKIPPED_LOGIN.
     */
    private val PREFS_NAME = "MyPrefsFile"
    private val IS_SKIPPED_LOGIN = "isSkippedLogin"
    private val PREF_DONT_SHOW_WELCOME = "dontShowWelcome"

    // Permissions Launcher
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // The result is only logged and the choice is not stored here; onCreate posts
                // askNotificationPermission on every creation, so the check repeats on each
                // launch.
                Log.d(TAG, "Notification permission granted")
            } else {
                Log.d(TAG, "Notification permission denied")
            }
        }

    /**
     * Order matters here: initializeViews creates the adapters and header views that
     * setupObservers writes into, and setupNavigationDrawer runs after initializeViews so that,
     * when a DrawerLayout exists, its menu listener replaces the one initializeViews set. If
     * inflation throws, onCreate returns with nothing else built; any later exception is logged
     * and the remaining steps are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Safe layout inflation with error handling
        try {
            setContentView(R.layout.home_screen)
        } catch (e: Exception) {
            Log.e(TAG, "Error inflating layout: ${e.message}", e)
            return
        }

        try {
            
            // Validate required views
            if (!validateRequiredViews()) {
                Log.e(TAG, "Some views are missing from layout, but attempting to proceed...")
            }
            
            // Edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Together with setDecorFitsSystemWindows(false) the content is laid out behind the
            // status and navigation bars; no insets are applied in this method.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // Initialize ViewModel
            viewModel = ViewModelProvider(this)[MovieViewModel::class.java]

            // Initialize UI
            initializeViews()
            setupNavigationDrawer()
            
            // Setup landscape sidebar if this is landscape layout (safe check)
            // The sidebar is only in layout-land, so this will be null in portrait (which is fine)
            // Use resources.getIdentifier to safely check if the view exists
            val leftSidebarNavId = resources.getIdentifier("left_sidebar_nav", "id", packageName)
            // getIdentifier returns 0 when no id of that name exists in the app's resources, so
            // the sidebar is set up only when the id is defined and the inflated layout actually
            // contains that view.
            if (leftSidebarNavId != 0) {
                val leftSidebarView = findViewById<View>(leftSidebarNavId)
                if (leftSidebarView != null) {
                    SidebarUtils.setupSidebar(this)
                }
            }
            
            // initializeViews also calls this at its end, so top navigation is set up twice with
            // the same selected tab.
            TopNavigationHelper.setupNavigation(this, R.id.top_nav_home)
            setupObservers()
            
            // Handle system back button
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                // The callback disables itself before forwarding, so the dispatcher falls through
                // to the default back behaviour instead of calling this callback again; it then
                // stays disabled for the rest of this activity instance.
                override fun handleOnBackPressed() {
                // Check if drawer is open
                    val drawer = findViewById<DrawerLayout?>(R.id.drawer_layout)
                    if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                        // Close drawer only
                    drawer.closeDrawer(GravityCompat.START)
                    } else {
                        // Exit app
                        isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
            })
            
            // Safe handler with lifecycle check
            Handler(Looper.getMainLooper()).postDelayed({
                // Asked one second after creation; the isFinishing check covers an activity closed
                // in the meantime. The delayed post is not bound to the lifecycle, so it still
                // runs if the activity is only paused.
                if (!isFinishing) {
                askNotificationPermission()
                }
            }, 1000)

        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
        }
    }

    /**
     * On API 33 and above the system request is launched unless the permission is already granted;
     * the rationale branch and the plain branch launch the same request. Below API 33 nothing is
     * asked.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your application) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Validate that required views exist in layout
    private fun validateRequiredViews(): Boolean {
        // Only rv_main_categories is listed; the loop stops at the first missing id and logs it by
        // resource name, or by its number if looking the name up throws.
        val requiredViewIds = listOf(
            R.id.rv_main_categories
        )

        for (viewId in requiredViewIds) {
            val view = findViewById<View>(viewId)
            if (view == null) {
                val viewName = try {
                    resources.getResourceName(viewId)
                } catch (e: Exception) {
                    viewId.toString()
                }
                Log.e(TAG, "Missing required view: $viewName")
                return false
            }
        }
        return true
    }

    // Initialize views
    private fun initializeViews() {
        // Builds the header and every horizontal row in a fixed order: headerView is inflated
        // first because each setup call reads views from it, and each lateinit row and layout is
        // assigned just before the setup method that reads it. Any exception is logged and the
        // remaining steps are skipped.
        try {
            // Drawer Layout and Navigation View (safe - may not exist in layout-land)
            val drawer = findViewById<DrawerLayout?>(R.id.drawer_layout)
            val nav = findViewById<NavigationView?>(R.id.nav_view)
            // drawerLayout and navigationView are assigned only when both views exist in the
            // inflated layout; otherwise they stay uninitialised.
            if (drawer != null && nav != null) {
                drawerLayout = drawer
                navigationView = nav
            }

            // Header buttons
            menuButton = findViewById(R.id.btn_menu)
            searchButton = findViewById(R.id.nav_btn_search)

            // In a layout with a DrawerLayout, setupNavigationDrawer later replaces this listener
            // with one that opens that drawer, so this one stays only in layouts without it.
            menuButton.setOnClickListener {
                openLandscapeNavDrawer()
            }

            searchButton.setOnClickListener {
                startActivity(Intent(this, SearchActivity::class.java))
            }

            rvMainCategories = findViewById(R.id.rv_main_categories)
            rvMainCategories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)


            // attachToRoot is false: the header gets the RecyclerView's layout params but is not
            // added to it; setupCategoryRecyclerView passes it to UniversalCategoryAdapter.
            headerView = layoutInflater.inflate(R.layout.layout_home_header, rvMainCategories, false)
            setupHomeSectionHeaders()

            // inflate either returns a view or throws, so headerView is non-null at every !! in
            // this method.
            bannerViewPager = headerView!!.findViewById(R.id.banner_view_pager)
            setupBannerViewPager()

            // Runs after headerView is set because the adapter receives the header when it is
            // built.
            setupCategoryRecyclerView()

            layoutYourApps = headerView!!.findViewById(R.id.layout_your_apps)
            rvYourApps = headerView!!.findViewById(R.id.rv_your_apps)
            setupYourAppsRecyclerView()

            layoutTvShows = headerView!!.findViewById(R.id.layout_tv_shows)
            rvTvShows = headerView!!.findViewById(R.id.rv_tv_shows)
            setupTvShowsRecyclerView()

            layoutReleaseNew = headerView!!.findViewById(R.id.layout_release_new)
            rvReleaseNew = headerView!!.findViewById(R.id.rv_release_new)
            setupReleaseNewRecyclerView()

            layoutPlatforms = headerView!!.findViewById(R.id.layout_platforms)
            rvPlatforms = headerView!!.findViewById(R.id.rv_platforms)
            setupPlatformsRecyclerView()

            // Top Navigation - ensure it's properly set up with landscape layout support
            TopNavigationHelper.setupNavigation(this, R.id.top_nav_home)
            
            // Bottom Navigation Bar
            // Set up click listeners for bottom navigation bar
            val bottomNav = findViewById<LinearLayout?>(R.id.bottom_navigation_bar)
            // Tab listeners are attached only when the layout has a bottom_navigation_bar; each
            // tab opens its screen and finishes this activity, so Back from there does not come
            // back here. The top_nav_home lookup sets no listener.
            if (bottomNav != null) {
                findViewById<View?>(R.id.top_nav_home)
                findViewById<View?>(R.id.top_nav_tv)?.setOnClickListener {
                    // Open TV Channels screen
                    startActivity(Intent(this, TvChannelsActivity::class.java))
                    finish()
                }
                findViewById<View?>(R.id.top_nav_live)?.setOnClickListener {
                    // Open LiveActivity (with event categories)
                    startActivity(Intent(this, LiveActivity::class.java))
                    finish()
                }
                findViewById<View?>(R.id.top_nav_tv_pro)?.setOnClickListener {
                    // Open TV Pro screen
                    startActivity(Intent(this, TvProActivity::class.java))
                    finish()
                }
            }

        } catch (e: Exception) {
            // Error initializing views
            Log.e(TAG, "Error initializing views: ${e.message}", e)
        }
    }
    /**
     * Each section header is an included layout sharing the ids section_title and
     * section_see_all_button, so titles are looked up inside each header; inside the let blocks
     * the parameter named headerView shadows the field and means that included view. TV Shows and
     * Release Now make both the title and See all clickable, while Platforms strips the title's
     * drawables, click and focus so it is only a label.
     */
    private fun setupHomeSectionHeaders() {
        try {
            // Returns without changes if the header was not inflated.
            val header = headerView ?: return

            header.findViewById<View?>(R.id.header_tv_shows)?.let { headerView ->
                headerView.findViewById<TextView?>(R.id.section_title)?.text = "TV Shows"
                val seeAll = headerView.findViewById<TextView?>(R.id.section_see_all_button)
                val openTvShows = android.view.View.OnClickListener {
                    startActivity(Intent(this, TvShowCategoryActivity::class.java))
                }
                seeAll?.setOnClickListener(openTvShows)
                headerView.findViewById<TextView?>(R.id.section_title)?.setOnClickListener(openTvShows)
                headerView.findViewById<TextView?>(R.id.section_title)?.let { TvFocusHelper.setupItemFocus(it, 1.02f) }
                seeAll?.let { TvFocusHelper.setupItemFocus(it, 1.05f) }
            }

            header.findViewById<View?>(R.id.header_release_new)?.let { headerView ->
                headerView.findViewById<TextView?>(R.id.section_title)?.text = "Release Now"
                val seeAll = headerView.findViewById<TextView?>(R.id.section_see_all_button)
                val openReleaseNow = android.view.View.OnClickListener {
                    val intent = Intent(this, CategoryActivity::class.java)
                    // CategoryActivity receives the lower-case keys category_id and category_title
                    // here, with the id release_new, which the categories observer leaves out of
                    // the main list.
                    intent.putExtra("category_id", "release_new")
                    intent.putExtra("category_title", "Release Now")
                    startActivity(intent)
                }
                seeAll?.setOnClickListener(openReleaseNow)
                headerView.findViewById<TextView?>(R.id.section_title)?.setOnClickListener(openReleaseNow)
                headerView.findViewById<TextView?>(R.id.section_title)?.let { TvFocusHelper.setupItemFocus(it, 1.02f) }
                seeAll?.let { TvFocusHelper.setupItemFocus(it, 1.05f) }
            }

            header.findViewById<View?>(R.id.header_platforms)?.let { headerView ->
                headerView.findViewById<TextView?>(R.id.section_title)?.apply {
                    text = "Platforms"
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    isClickable = false
                    isFocusable = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting section headers: ${e.message}")
        }
    }
    private fun setupCategoryRecyclerView() {
        // Starts with no sections; the categories observer supplies them through updateData. The
        // header built in initializeViews is passed in at construction.
        categoryAdapter = UniversalCategoryAdapter(this, emptyList(), headerView)
        
        // PREVENT_WHEN_EMPTY prevents state restoration conflicts when list changes
        categoryAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        
        // Ensure LayoutManager is set once
        if (rvMainCategories.layoutManager == null) {
            // initializeViews already assigned a vertical LinearLayoutManager, so this branch
            // takes effect only if that assignment did not happen.
            rvMainCategories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        
        // Setup TV focus handling for D-pad navigation
        TvFocusHelper.setupRecyclerView(rvMainCategories)
        
        rvMainCategories.adapter = categoryAdapter
    }


    // Setup Navigation Drawer
    private fun setupNavigationDrawer() {
        // Get drawerLayout from findViewById (safe for both portrait and landscape)
        val drawer = findViewById<DrawerLayout?>(R.id.drawer_layout) ?: return
        // Both the DrawerLayout and the NavigationView must exist; otherwise the method returns
        // before touching the menu button, rows or profile, and the side-menu listener from
        // initializeViews stays on the menu button.
        val nav = findViewById<NavigationView?>(R.id.nav_view) ?: return

        menuButton.setOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }

        // The rows live in header view 0 of the NavigationView, not in its menu, so each one is
        // wired by id here instead of through a menu item listener.
        val header = nav.getHeaderView(0)

        // Local helper: a row id absent from the header is skipped. A click closes the drawer
        // first, sets isOnHomeScreen to true only for the Home row, then runs the row's action.
        fun setupRow(id: Int, title: String, iconRes: Int, onClick: () -> Unit) {
            val row = header.findViewById<View?>(id) ?: return
            row.findViewById<TextView>(R.id.nav_title).text = title
            row.findViewById<ImageView>(R.id.nav_icon).setImageResource(iconRes)
            row.setOnClickListener {
                drawer.closeDrawer(GravityCompat.START)
                isOnHomeScreen = id == R.id.nav_home
                onClick()
            }
        }

        // Home only closes the drawer, because this activity already is the home screen.
        setupRow(R.id.nav_home, "Home", com.dortedor.app.R.drawable.ic_home) { /* noop */ }
        setupRow(R.id.nav_freetv, "Free TV", com.dortedor.app.R.drawable.ic_tv) {
            startActivity(Intent(this, TvChannelsActivity::class.java))
        }
        setupRow(R.id.nav_live_events, "Live Events", com.dortedor.app.R.drawable.ic_live_tv_icon) {
            startActivity(Intent(this, LiveEventCategoryActivity::class.java))
        }
        setupRow(R.id.nav_tvpro, "Tvpro+", com.dortedor.app.R.drawable.ic_crown_gold) {
            startActivity(Intent(this, TvProActivity::class.java))
        }

        setupRow(R.id.nav_tv_remote, "TV Remote", com.dortedor.app.R.drawable.ic_play_circle) {
            startActivity(Intent(this, RemoteActivity::class.java))
        }

        setupRow(R.id.nav_downloads, "Downloads", com.dortedor.app.R.drawable.ic_download_icon) {
            val intent = Intent(this, DownloadActivity::class.java)
            startActivity(intent)
        }
        setupRow(
            R.id.nav_favorites,
            "Favorite",
            com.dortedor.app.R.drawable.ic_star_black_24dp
        ) { 
            val intent = Intent(this, FavoriteActivity::class.java)
            startActivity(intent)
        }

        // These rows open one of the three dialogs defined below instead of another activity.
        setupRow(R.id.nav_add_playlist, "Add Playlist", com.dortedor.app.R.drawable.ic_playlist_add) {
           showAddPlaylistDialog()
        }

        setupRow(R.id.nav_stream_now, "Network Stream", com.dortedor.app.R.drawable.ic_play_circle) {
            showStreamNowDialog()
        }

        setupRow(R.id.nav_omnix_iptv, "OMNIX IPTV", com.dortedor.app.R.drawable.ic_satellite) {
            showOmnixIptvDialog()
        }
        setupRow(R.id.nav_about, "About", com.dortedor.app.R.drawable.ic_info) {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        setupRow(R.id.nav_share_app, "Share App", com.dortedor.app.R.drawable.ic_share) {
            shareApp()
        }

        setupRow(R.id.nav_report_support, "Report & Support", com.dortedor.app.R.drawable.ic_info) {
            showReportSupportDialog()
        }

        setupRow(R.id.nav_settings, "Settings", com.dortedor.app.R.drawable.ic_menu) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        setupRow(R.id.nav_contact_telegram, "Telegram", com.dortedor.app.R.drawable.ic_telegram) {
            openUrl(LinkManager.telegramgroup)
        }

        setupRow(R.id.nav_contact_website, "Website", com.dortedor.app.R.drawable.ic_web) {
            openUrl(LinkManager.website)
        }

        // Setup User Profile Section in Drawer
        val headerProfile = header.findViewById<LinearLayout>(R.id.layout_header_profile)
        val headerName = header.findViewById<TextView>(R.id.tv_header_name)
        val headerStatus = header.findViewById<TextView>(R.id.tv_header_status)
        val headerImg = header.findViewById<ImageView>(R.id.iv_header_profile)
        
        // Single call to checkSubscriptionStatus to get both status and details
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            // The callback may arrive on any thread, so the UI work is posted with runOnUiThread
            // and skipped once the activity is finishing or destroyed.
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                runOnUiThread {
                    // Check if activity is still valid
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    
                    // Update name
                    val name = userDetails["name"] as? String ?: ""
                    val email = userDetails["email"] as? String ?: ""
                    
                    // Logic for display name:
                    // 1. If admin provided a name, use it
                    // 2. Else, if email exists, use part before @
                    // 3. Else, use "User"
                    
                    if (name.isNotEmpty() && !name.equals("User", ignoreCase = true)) {
                        headerName?.text = name
                    } else if (email.isNotEmpty() && !email.equals("No Email", ignoreCase = true)) {
                        // split keeps the text before the first @ and the first letter is
                        // upper-cased, so abc@host shows Abc. A name equal to User in any case
                        // counts as missing, and so does the email No Email.
                        val userPart = email.split("@")[0]
                        headerName?.text = userPart.replaceFirstChar { it.uppercase() }
                        } else {
                        headerName?.text = "User"
                    }

                    // Update Status
                    if (isPremium) {
                        headerStatus?.text = "Premium Member"
                        headerStatus?.setTextColor(Color.parseColor("#FFD700"))
                    } else {
                        headerStatus?.text = "Free Plan"
                        headerStatus?.setTextColor(Color.parseColor("#A0A0A0"))
                    }

                    // Update Profile Image
                    // Priority: 1. Database (Admin Panel) 2. UI Avatars (Dynamic based on Name)
                    val dbPhotoUrl = userDetails["photoUrl"] as? String

                    // The image step runs after the name step because its fallback reads the name
                    // just written into headerName: with no stored photo URL it builds an avatar
                    // image URL from that name, URL-encoded so a space becomes +, or from User.
                    // Glide loads either URL with a circular crop and shows ic_person while
                    // loading and on error.
                    if (headerImg != null) {
                        // Removes any tint left on the view so the loaded photo shows in its own
                        // colours.
                        headerImg.clearColorFilter()
                        
                        val finalUrl = if (!dbPhotoUrl.isNullOrEmpty()) {
                            dbPhotoUrl
                        } else {
                            // Generate UI Avatar: Golden background (#D4AF37), White text
                            val currentText = headerName?.text?.toString()
                            val nameToUse = if (!currentText.isNullOrEmpty() && currentText != "User") currentText else "User"
                            "https://ui-avatars.com/api/?name=${URLEncoder.encode(nameToUse, "UTF-8")}&background=D4AF37&color=fff&size=256"
                        }
                        
                        Glide.with(this@HomeActivity)
                            .load(finalUrl)
                            .placeholder(R.drawable.ic_person)
                            .error(R.drawable.ic_person)
                            .circleCrop()
                            .into(headerImg)
                    }
                }
            }
        })



        // The listener is set at once, before the subscription callback has filled in the name and
        // status.
        headerProfile?.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, AccountSettingsActivity::class.java))
        }
    }
    
    /**
     * Landscape layouts may hold a separate NavigationView (nav_drawer_menu) and a scrim; both ids
     * are looked up by name at run time and treated as absent when the id is 0. When both views
     * are found they are animated in by hand and menu selections are handled below; otherwise the
     * ordinary DrawerLayout is opened if there is one.
     */
    private fun openLandscapeNavDrawer() {
        val navDrawerId = resources.getIdentifier("nav_drawer_menu", "id", packageName)
        val scrimId = resources.getIdentifier("nav_drawer_scrim", "id", packageName)
        val navDrawer = if (navDrawerId != 0) findViewById<NavigationView?>(navDrawerId) else null
        val scrim = if (scrimId != 0) findViewById<View?>(scrimId) else null
        
        if (navDrawer != null && scrim != null) {
            // Show scrim
            scrim.visibility = android.view.View.VISIBLE
            scrim.alpha = 0f
            scrim.animate().alpha(1f).setDuration(200).start()
            
            // Show drawer with slide animation
            navDrawer.visibility = android.view.View.VISIBLE
            // For any non-negative width, max(width, -800) is the width itself, so the drawer
            // starts one full width to the left: a 600 px drawer starts at -600 and slides to 0 in
            // 250 ms while the scrim fades in over 200 ms.
            navDrawer.translationX = -kotlin.math.max(navDrawer.width.toFloat(), -800f)
            navDrawer.animate().translationX(0f).setDuration(250).start()
            
            // Close on scrim click
            scrim.setOnClickListener {
                closeLandscapeNavDrawer()
            }
            
            // Handle drawer item clicks
            navDrawer.setNavigationItemSelectedListener { menuItem ->
                closeLandscapeNavDrawer()
                // Every selection first starts the close animation, then records whether Home was
                // chosen; the when returns true for the ids it handles and false for any other
                // item.
                isOnHomeScreen = menuItem.itemId == R.id.nav_home
                when {
                    menuItem.itemId == R.id.nav_home -> {
                        true
                    }
                    menuItem.itemId == R.id.nav_freetv -> {
                        startActivity(Intent(this, TvChannelsActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_tv_remote -> {
                        startActivity(Intent(this, RemoteActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_live_events -> {
                        startActivity(Intent(this, LiveEventCategoryActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_tvpro -> {
                        startActivity(Intent(this, TvProActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_downloads -> {
                        val intent = Intent(this, DownloadActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    menuItem.itemId == R.id.nav_add_playlist -> {
                        showAddPlaylistDialog()
                        true
                    }
                    menuItem.itemId == R.id.nav_stream_now -> {
                        showStreamNowDialog()
                        true
                    }
                    menuItem.itemId == R.id.nav_omnix_iptv -> {
                        showOmnixIptvDialog()
                        true
                    }
                    menuItem.itemId == R.id.nav_favorites -> {
                        startActivity(Intent(this, FavoriteActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_about -> {
                        startActivity(Intent(this, AboutActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_share_app -> {
                        shareApp()
                        true
                    }
                    menuItem.itemId == R.id.nav_report_support -> {
                        showReportSupportDialog()
                        true
                    }
                    menuItem.itemId == R.id.nav_settings -> {
                        startActivity(Intent(this, SettingsActivity::class.java))
                        true
                    }
                    menuItem.itemId == R.id.nav_contact_telegram -> {
                        openUrl(LinkManager.telegramgroup)
                        true
                    }
                    menuItem.itemId == R.id.nav_contact_website -> {
                        openUrl(LinkManager.website)
                        true
                    }
                    else -> false
                }
            }
        } else {
            // Fallback to regular drawer if sidebar not found
            val drawer = findViewById<DrawerLayout?>(R.id.drawer_layout)
            drawer?.openDrawer(GravityCompat.START)
        }
    }
    
    /**
     * Mirrors openLandscapeNavDrawer: the drawer slides left by its own width and the scrim fades
     * out, and each view is hidden only in its animation's end action so it stays visible while
     * moving. Views that are not found are skipped.
     */
    private fun closeLandscapeNavDrawer() {
        val navDrawerId = resources.getIdentifier("nav_drawer_menu", "id", packageName)
        val scrimId = resources.getIdentifier("nav_drawer_scrim", "id", packageName)
        val navDrawer = if (navDrawerId != 0) findViewById<NavigationView?>(navDrawerId) else null
        val scrim = if (scrimId != 0) findViewById<View?>(scrimId) else null
        
        navDrawer?.apply {
            animate()
                ?.translationX(-width.toFloat())
                ?.setDuration(220)
                ?.withEndAction {
                    visibility = android.view.View.GONE
                }
                ?.start()
        }
        
        scrim?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.withEndAction {
                scrim.visibility = android.view.View.GONE
            }
            ?.start()
    }

    /**
     * Yes writes false under IS_SKIPPED_LOGIN, clears the cached subscription state and the stored
     * credentials, then opens LoginActivity and finishes this screen; No just closes the dialog.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Yes") { _, _ ->
                // Logout logic
                val sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                with(sharedPref.edit()) {
                    putBoolean(IS_SKIPPED_LOGIN, false)
                    apply()
                }
                
                // Clear Subscription Cache
                SubscriptionHelper.clearCache()
                
                // Clear secure prefs
                SecurePrefsHelper.clearCredentials(this)

                // Navigate to Login
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * Builds a report text from a chosen option, a description and the stored user id, and opens
     * it as a link on LinkManager.telegramadmin. Both inputs are required and checked in that
     * order; each missing input shows a toast and keeps the dialog open.
     */
    private fun showReportSupportDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_report_support, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
            .setView(dialogView)
            .create()

        val rgOptions = dialogView.findViewById<RadioGroup>(R.id.rg_report_options)
        val etDescription = dialogView.findViewById<EditText>(R.id.et_report_description)
        val btnSend = dialogView.findViewById<Button>(R.id.btn_send_report)

        btnSend.setOnClickListener {
            // 1. Validation: Check Radio Selection
            val selectedId = rgOptions.checkedRadioButtonId
            // RadioGroup reports -1 when no button is checked.
            if (selectedId == -1) {
                Toast.makeText(this, "Please select a report option", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            val selectedOptionRadio = dialogView.findViewById<RadioButton>(selectedId)
            val reportOption = selectedOptionRadio.text.toString()

            // 2. Validation: Check Description
            val description = etDescription.text.toString().trim()
            if (description.isEmpty()) {
                Toast.makeText(this, "Please write a short description", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 3. Prepare Data
            // Using SecurePrefsHelper to get UID
            val uid = SecurePrefsHelper.getCustomUserId(this) ?: "Unknown UID"
            
            // The uid falls back to Unknown UID when SecurePrefsHelper returns null; the reporter
            // is always the fixed text User.
            val reportedBy = "User" 

            // 4. Construct Message
            val telegramMessage = """
                Dear Tech Team, please fix this issue.
                📌 Report Option: [ $reportOption ]
                📝 Description: [ $description ]
                🆔 UID: [ $uid ]
                ✍️ Reported By: [ $reportedBy ]
            """.trimIndent()

            // 5. Send to Telegram
            try {
                // URL Encode the message to ensure it works properly in links
                val encodedMessage = java.net.URLEncoder.encode(telegramMessage, "UTF-8")
                // URLEncoder gives form encoding, with spaces as +. The text parameter joins with
                // & when the base link already has a query and with ? otherwise: a base ending in
                // ?start=1 gets &text=..., a base with no ? gets ?text=....
                val baseUrl = LinkManager.telegramadmin
                
                // Append the message as the "text" query parameter
                val finalUrl = if (baseUrl.contains("?")) "$baseUrl&text=$encodedMessage" else "$baseUrl?text=$encodedMessage"

                // Opened here, not through openUrl, so that a link no app can open lands in the
                // catch below and the dialog stays open.
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(finalUrl)))
                dialog.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, "Error encoding Telegram message", e)
                Toast.makeText(this, "Error sending report", Toast.LENGTH_SHORT).show()
            }
        }

        dialog.show()
    }

    // Setup observers
    private fun setupObservers() {
        // At most 5 banners are shown. wasEmpty is read before updateBanners, so the jump to the
        // middle position happens only the first time banners arrive, and later updates keep the
        // current page. An empty or null list only stops the auto-scroll and leaves the adapter's
        // earlier banners in place.
        viewModel.banners.observe(this) { banners ->
            Log.d(TAG, "Banners observer: Received ${banners?.size ?: 0} banners")
            // Limit banners to maximum 5
            val limitedBanners = banners?.take(5) ?: emptyList()
            val wasEmpty = bannerAdapter.getRealCount() == 0
            if (limitedBanners.isEmpty()) {
                stopBannerScroll()
            } else {
                bannerAdapter.updateBanners(limitedBanners)
                setupIndicators(limitedBanners.size)
                if (wasEmpty) {
                    // 1073741823 is Int.MAX_VALUE / 2, leaving room to scroll both ways;
                    // subtracting middle % count lands on a multiple of the banner count, which
                    // updateIndicators maps to dot 0. With 5 banners 1073741823 % 5 = 3, so the
                    // pager jumps to 1073741820; with 3 banners the remainder is 0 and it jumps to
                    // 1073741823.
                    val middlePosition = 1073741823
                    val realPositionOffset = middlePosition % limitedBanners.size
                    bannerViewPager.setCurrentItem(middlePosition - realPositionOffset, false)
                }
                // requestTransform re-applies the page transformer once the new pages are laid
                // out, so the side-page scaling set in setupBannerViewPager shows without waiting
                // for a swipe.
                bannerViewPager.postDelayed({
                    bannerViewPager.requestTransform()
                }, 100)
                // startBannerScroll removes any pending step before posting, so repeated banner
                // updates do not stack extra loops.
                startBannerScroll()
            }
        }

        // Release New data is displayed in its own section, not in the main list
        viewModel.categories.observe(this) { categoriesList ->
             Log.d(TAG, "Categories observer: Received ${categoriesList?.size ?: 0} categories")
             
             // Always update the main list, excluding 'release_new'
             val filteredCategories = categoriesList?.filter { it.id != "release_new" } ?: emptyList()
             
             // Map to SectionData
             val items = filteredCategories.map { category ->
                SectionData(
                    id = category.id,
                    title = category.title,
                    innerAdapter = MovieAdapter(category.movies.take(30)),
                    onSeeAllClick = {
                        val intent = Intent(this, CategoryActivity::class.java).apply {
                            putExtra("CATEGORY_ID", category.id)
                            putExtra("CATEGORY_TITLE", category.title)
                        }
                        startActivity(intent)
                    }
                )
            }
            
            // Each update replaces the whole section list: every category except release_new
            // becomes a section with its own MovieAdapter of at most 30 movies, and a See all
            // action that opens CategoryActivity with the upper-case keys CATEGORY_ID and
            // CATEGORY_TITLE. A null list clears every section.
            categoryAdapter.updateData(items)
        }

        // Error

        viewModel.error.observe(this) {
            // Error handled in ViewModel
        }
        
        // Apps, TV shows and platforms follow one pattern: the backing list is cleared and
        // refilled from the LiveData value, a null value counting as empty, and the whole section,
        // header included, is hidden while the list is empty.
        viewModel.ottApps.observe(this) { apps ->
            ottAppsList.clear()
            apps?.let { ottAppsList.addAll(it) }
            if (ottAppsList.isNotEmpty()) {

                layoutYourApps.visibility = View.VISIBLE
                ottAppAdapter.updateApps(ottAppsList)
            } else {

                layoutYourApps.visibility = View.GONE
            }
        }

        viewModel.tvShows.observe(this) { shows ->
            tvShowsList.clear()
            shows?.let { tvShowsList.addAll(it) }
            if (tvShowsList.isNotEmpty()) {
                layoutTvShows.visibility = View.VISIBLE
                tvShowAdapter.updateData(tvShowsList)
            } else {
                layoutTvShows.visibility = View.GONE
            }
        }


        // Unlike the other rows, the release list goes straight to the adapter and no backing copy
        // is kept in this class.
        viewModel.releasedNewMovies.observe(this) { movies ->
            if (!movies.isNullOrEmpty()) {
                layoutReleaseNew.visibility = View.VISIBLE
                releaseNewAdapter.updateMovies(movies)
            } else {
                layoutReleaseNew.visibility = View.GONE
            }
        }

        viewModel.platforms.observe(this) { platforms ->
            platformsList.clear()
            platforms?.let { platformsList.addAll(it) }
            if (platformsList.isNotEmpty()) {
                layoutPlatforms.visibility = View.VISIBLE
                platformAdapter.updatePlatforms(platformsList)
            } else {
                layoutPlatforms.visibility = View.GONE
            }
        }

    }

    // Setup Banner ViewPager
    private fun setupBannerViewPager() {
        // Initialize BannerAdapter with empty list - data comes from the ViewModel
        bannerAdapter = BannerAdapter(emptyList()) { movie ->
            onBannerClick(movie)
        }
        
        // UI_MODE_TYPE_TELEVISION decides the pager layout below and whether RemoteService starts;
        // the check runs each time the activity is created.
        val uiModeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as android.app.UiModeManager
        val isTv = uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        
        // Ensure BannerAdapter is connected before starting remote service
        bannerViewPager.adapter = bannerAdapter
        
        // Start OMNIX Remote Service if on TV
        if (isTv) {
            // Started on TV only, once per onCreate; calling startService for a service that is
            // already running delivers another start command to it.
            val intent = Intent(this, RemoteService::class.java)
            startService(intent)
        }

        // Intelligent Layout Logic
        if (!isTv) {
            // Phone: Show peek at left/right edges
            bannerViewPager.clipToPadding = false
            // On phones clipping is off and up to 3 pages on each side stay alive, so the
            // neighbour pages drawn inside the side padding stay visible as peeks.
            bannerViewPager.clipChildren = false
            bannerViewPager.offscreenPageLimit = 3
            
            // Disable overscroll glow on the inner RecyclerView
            bannerViewPager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
            
            // Adjust layout params to be full width (goes behind margins)
            val params = bannerViewPager.layoutParams
            // Start and end margins are zeroed so the pager spans the full width and the padding
            // below alone decides how much of each neighbour shows; the cast needs the parent to
            // supply margin layout params.
            params.apply {
                 (this as ViewGroup.MarginLayoutParams).let {
                     it.marginStart = 0
                     it.marginEnd = 0
                 }
            }
            bannerViewPager.layoutParams = params
            
            // Dynamic: 48dp per side for a professional 'peek' look
            val paddingDp = 48 
            val density = resources.displayMetrics.density
            // Converted with the screen density: at density 3.0, 48 dp is 144 px on each side.
            val paddingPx = (paddingDp * density).toInt()
            bannerViewPager.setPadding(paddingPx, 0, paddingPx, 0)
            
            // Smooth Smart Scrolling
            val transformer = androidx.viewpager2.widget.CompositePageTransformer()
            transformer.addTransformer(androidx.viewpager2.widget.MarginPageTransformer((4 * density).toInt()))
            // The scale follows a page's distance from the centre: position 0 gives 0.92 + 0.08 =
            // 1.0, position ±0.5 gives 0.96, and ±1 or beyond stays at 0.92 because 1 - abs is
            // clamped to 0..1. It is added after the 4 dp margin transformer.
            transformer.addTransformer { page, position ->
                val absPos = kotlin.math.abs(position)
                // Scale side items for depth effect
                val scale = 0.92f + (0.08f * (1f - absPos).coerceIn(0f, 1f))
                page.scaleY = scale
                page.scaleX = scale
            }
            bannerViewPager.setPageTransformer(transformer)
            
        } else {
            // TV: Keep it centered and contained
            bannerViewPager.clipToPadding = true
            // On TV, pages are clipped to the pager, one page is kept alive on each side, and only
            // an 8 dp margin transformer is set, so there is no scaling.
            bannerViewPager.clipChildren = true
            bannerViewPager.offscreenPageLimit = 1
            
            bannerViewPager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
            
            // Simple margin for TV centered look (small side peeks)
            val sidePeekDp = 8
            val sidePeekMargin = (sidePeekDp * resources.displayMetrics.density).toInt()
            bannerViewPager.setPageTransformer(androidx.viewpager2.widget.MarginPageTransformer(sidePeekMargin))
        }

        // Page change callback to restart auto scroll and update indicators
        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Each page change, whether from the auto-scroll step or a swipe, restarts the
            // 3-second countdown and moves the gold dot, so the next automatic step comes 3
            // seconds after the latest change.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Stop auto scroll temporarily during swipe
                stopBannerScroll()
                // Reschedule next auto scroll after current page is shown
                scheduleBannerScroll()
                // Update indicator dots
                updateIndicators(position)
            }
            
            // Dragging cancels the pending step; the countdown starts again from onPageSelected
            // when the swipe selects a page.
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // When user starts swiping, stop auto scroll
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopBannerScroll()
                }
            }
        })
    }

    /**
     * Rebuilds the dot row from scratch with count grey dots, then marks dot 0. With one banner or
     * none the row stays empty, which also makes updateIndicators return early. The margins are
     * raw pixels, not dp, and every dot shares the same LayoutParams object.
     */
    private fun setupIndicators(count: Int) {
        val indicatorsContainer = headerView?.findViewById<LinearLayout?>(R.id.banner_indicators)
        indicatorsContainer?.removeAllViews()

        if (count <= 1) return

        // Wrap-content dots with a small horizontal margin
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(8, 0, 8, 0)
        }

        for (i in 0 until count) {
            val indicator = ImageView(this)
            indicator.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.indicator_grey_unselected))
            indicator.layoutParams = params
            indicatorsContainer?.addView(indicator)
        }

        // Initialize state
        updateIndicators(0)
    }

    /**
     * The dot index comes from the container's child count, not from the adapter, so it follows
     * the last setupIndicators call: with 5 dots, position 1073741822 gives 1073741822 % 5 = 2, so
     * the third dot turns gold and the rest turn grey.
     */
    private fun updateIndicators(position: Int) {
        val indicatorsContainer = headerView?.findViewById<LinearLayout?>(R.id.banner_indicators) ?: return
        val totalCount = indicatorsContainer.childCount
        if (totalCount == 0) return

        // For infinite adapters, the position mod count gives the actual index
        val actualPosition = position % totalCount

        for (i in 0 until totalCount) {
            val indicator = indicatorsContainer.getChildAt(i) as? ImageView
            if (i == actualPosition) {
                indicator?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.indicator_gold_selected))
            } else {
                indicator?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.indicator_grey_unselected))
            }
        }
    }

    /**
     * Removing before posting leaves this call with exactly one pending step, so calls from
     * onResume and from the banner observer do not add up.
     */
    fun startBannerScroll() {
        stopBannerScroll() // Clear any existing callbacks
        scheduleBannerScroll()
    }

    // Stop banner auto scroll
    fun stopBannerScroll() {
        bannerHandler.removeCallbacks(bannerRunnable)
    }
    
    // Schedule next banner scroll
    private fun scheduleBannerScroll() {
        // 3000 ms between steps, and also the delay after every page change.
        bannerHandler.postDelayed(bannerRunnable, 3000) // 3 seconds
    }

    // Handle banner click
    private fun onBannerClick(movie: Movie) {
        openMovieDetail(movie)
    }

    // Open movie detail activity
    private fun openMovieDetail(movie: Movie) {
        // Users who are not premium get the premium dialog and no detail screen; this check
        // returns at once, unlike the callback-based check used for TV shows and apps.
        if (!SubscriptionHelper.isPremiumUser()) {
            SubscriptionHelper.showPremiumDialog(this)
            return
        }

        val intent = Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("MOVIE_ID", movie.id)
            putExtra("MOVIE_TITLE", movie.title)
            putExtra("MOVIE_METADATA", movie.metadata)
            putExtra("MOVIE_RATING", movie.rating)
            putExtra("MOVIE_IMAGE_URL", movie.displayImage)
            // Ensure maps are properly converted to HashMaps for serialization
            val watchUrlsMap = if (movie.watchNowUrls.isNotEmpty()) HashMap(movie.watchNowUrls) else HashMap<String, String>()
            val webUrlsMap = if (movie.webUrls.isNotEmpty()) HashMap(movie.webUrls) else HashMap<String, String>()
            // The maps and the genre list are copied into HashMap and ArrayList, which are
            // Serializable, so putExtra stores them as serializable extras; an empty source map
            // still yields an empty HashMap.
            putExtra("MOVIE_WATCH_URLS", watchUrlsMap)
            putExtra("MOVIE_WEB_URLS", webUrlsMap)
            putExtra("MOVIE_GENRE", ArrayList(movie.genre))
            putExtra("MOVIE_LANGUAGE", movie.language)
            putExtra("MOVIE_DESCRIPTION", movie.description)
            putExtra("MOVIE_RELEASE_OTT_LOGO", movie.releaseottlogo)
            putExtra("MOVIE_RELEASE_OTT", movie.releaseott)
            putExtra("MOVIE_RELEASE_DATE", movie.releasedate)
            putExtra("MOVIE_YEAR", movie.year)
            putExtra("MOVIE_TYPE", movie.type)
            // Send title logo image URL
            putExtra("MOVIE_TITLE_LOGO", movie.title_logo)
            putExtra("MOVIE_BACKDROP_PATH", movie.backdrop_path)
        }
        startActivity(intent)
    }

    // Setup TV Shows RecyclerView
    private fun setupTvShowsRecyclerView() {
        // A tap does not open the show directly: the subscription status is checked
        // asynchronously, and TvShowStatusCallback receives the result with this activity and the
        // tapped show.
        tvShowAdapter = TvShowAdapter(tvShowsList) { tvShow ->
            // Check subscription status before opening
            SubscriptionHelper.checkSubscriptionStatus(TvShowStatusCallback(this, tvShow), false)
        }
        
        // PREVENT_WHEN_EMPTY prevents state restoration conflicts when list changes
        tvShowAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        
        rvTvShows.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        
        // Setup TV focus handling for D-pad navigation
        TvFocusHelper.setupRecyclerView(rvTvShows)
        
        rvTvShows.adapter = tvShowAdapter
    }

    // Setup Release New RecyclerView
    private fun setupReleaseNewRecyclerView() {
        // Release Now taps go through openMovieDetail and so share its premium check.
        releaseNewAdapter = MovieAdapter(emptyList()) { movie -> 
            openMovieDetail(movie) // Using helper
        }
        
        // PREVENT_WHEN_EMPTY prevents state restoration conflicts when list changes
        releaseNewAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        
        rvReleaseNew.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        
        // Setup TV focus handling for D-pad navigation
        TvFocusHelper.setupRecyclerView(rvReleaseNew)
        
        rvReleaseNew.adapter = releaseNewAdapter
    }

    /**
     * Runs on first start and on every return: isOnHomeScreen is reset, the banner loop restarts,
     * and the minimum-version check repeats, so a requirement published while the app was in the
     * background is seen on return, within the fetch interval.
     */
    override fun onResume() {
        super.onResume()
        isOnHomeScreen = true
        startBannerScroll()
        checkAppVersion()
    }

    /**
     * No banner steps are posted while the screen is out of the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopBannerScroll()
    }

    /**
     * Saves the scroll state of the four horizontal rows under fixed keys; a row whose layout
     * manager is null saves null, which the restore step skips.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Category adapter states are handled inside UniversalCategoryAdapter
        outState.putParcelable("rvTvShows_state", rvTvShows.layoutManager?.onSaveInstanceState())
        outState.putParcelable("rvReleaseNew_state", rvReleaseNew.layoutManager?.onSaveInstanceState())
        outState.putParcelable("rvPlatforms_state", rvPlatforms.layoutManager?.onSaveInstanceState())
        outState.putParcelable("rvYourApps_state", rvYourApps.layoutManager?.onSaveInstanceState())

    }

    /**
     * This runs after onStart, once onCreate has rebuilt the rows, so each layout manager exists
     * when its saved state is handed back.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getParcelable<Parcelable>("rvTvShows_state")?.let {
            rvTvShows.layoutManager?.onRestoreInstanceState(it)
        }
        savedInstanceState.getParcelable<Parcelable>("rvReleaseNew_state")?.let {
            rvReleaseNew.layoutManager?.onRestoreInstanceState(it)
        }
        savedInstanceState.getParcelable<Parcelable>("rvPlatforms_state")?.let {
            rvPlatforms.layoutManager?.onRestoreInstanceState(it)
        }
        savedInstanceState.getParcelable<Parcelable>("rvYourApps_state")?.let {
            rvYourApps.layoutManager?.onRestoreInstanceState(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Any exception from starting the view intent, such as no app able to handle the link, is
     * swallowed and the user sees nothing.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * debug builds may fetch on every call (interval 0), release builds at most once every 3600
     * seconds, and in between fetchAndActivate uses the cached values. min_app_version reads 1
     * until a fetch has succeeded.
     */
    private fun checkAppVersion() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = if (BuildConfig.DEBUG) 0 else 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(
            mapOf(
                "min_app_version" to 1
            )
        )

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (isFinishing || isDestroyed) return@addOnCompleteListener
                // Only a successful fetch leads to the comparison; on failure nothing happens and
                // the home screen stays. Example: VERSION_CODE 12 with min_app_version 15 opens
                // the update screen, while 15 with 15 does not.
                if (task.isSuccessful) {
                    val minVersion = remoteConfig.getLong("min_app_version")
                    // Version code of this build
                    val currentVersion = BuildConfig.VERSION_CODE.toLong()

                    if (currentVersion < minVersion) {
                        showForceUpdateDialog()
                    }
                }
            }
    }
    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the update screen
     * cannot return here. isUpdateDialogShowing blocks a second launch from a later version check;
     * if starting throws, the flag is set to false and this screen stays open.
     */
    private fun showForceUpdateDialog() {
        if (isUpdateDialogShowing) return
        try {
            // Launch ForceUpdateActivity instead of dialog
            val intent = Intent(this, ForceUpdateActivity::class.java)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish() // Close HomeActivity
            isUpdateDialogShowing = true
        } catch (e: Exception) {
            Log.e(TAG, "Error showing update screen", e)
            isUpdateDialogShowing = false
        }
    }

    /**
     * Shares a plain-text message holding the website, download and group links from LinkManager
     * through the system chooser; any exception is swallowed.
     */
    private fun shareApp() {
        try {
            val websiteUrl = LinkManager.website
            val downloadUrl = LinkManager.appUpdate
            val telegramUrl = LinkManager.telegramgroup
            val shareMessage = """
                💥 Tired of Multiple Apps?

                Get Everything in ONE 👉 OMNIX OTT  

                🎬 Movies | 📺 Live TV | 🏏 Sports | 🔥 More  

                📥 Download Options:

                🌐 Official Website:
                $websiteUrl

                ⬇️ Direct Download:
                $downloadUrl

                📢 Join Telegram:
                $telegramUrl
            """.trimIndent()
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareMessage)
            }
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (_: Exception) {
        }
    }

    /**
     * Only the key-down of MENU or SETTINGS is handled here; key-ups and every other key go to the
     * default dispatch. When the bottom bar is visible the key moves focus to its Home tab,
     * otherwise it toggles the DrawerLayout, and in both cases the event is consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // MENU / SETTINGS key - focus bottom navigation or toggle the drawer
        if (event.action == KeyEvent.ACTION_DOWN &&
            (event.keyCode == KeyEvent.KEYCODE_MENU ||
                event.keyCode == KeyEvent.KEYCODE_SETTINGS)) {

            // If bottom navigation is visible, focus it
            val bottomNav = findViewById<View?>(R.id.bottom_navigation_bar)
            if (bottomNav != null && bottomNav.visibility == View.VISIBLE) {
                findViewById<View?>(R.id.top_nav_home)?.requestFocus()
                return true
            }

            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
            return true // Consume the event
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * The dialog is not cancelable, so it closes only through the close or cancel button or after
     * a playlist is opened. The URL only has to be non-empty, with no format check, and it goes to
     * TvProChannelListActivity as M3U_URL with the name as PROVIDER_NAME.
     */
    private fun showAddPlaylistDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_playlist, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The transparent window background lets the dialog layout's own shape and colour show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val etPlaylistName = dialogView.findViewById<EditText>(R.id.et_playlist_name)
        val etM3uUrl = dialogView.findViewById<EditText>(R.id.et_m3u_url)
        val btnPasteUrl = dialogView.findViewById<View>(R.id.btn_paste_url)
        val tvErrorMsg = dialogView.findViewById<TextView>(R.id.tv_error_msg)
        val btnClose = dialogView.findViewById<View>(R.id.btn_close)
        val btnCancel = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
        val btnOpenPlaylist = dialogView.findViewById<View>(R.id.btn_open_playlist)

        btnPasteUrl.setOnClickListener {
            val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // Only the first clip item is read, as text; if that item has no text the field stays
            // unchanged with no message, while an empty clipboard shows a toast.
            if (clipboard.hasPrimaryClip() && (clipboard.primaryClip?.itemCount ?: 0) > 0) {
                val clipData = clipboard.primaryClip?.getItemAt(0)?.text
                if (!clipData.isNullOrEmpty()) {
                    etM3uUrl.setText(clipData.toString())
                }
            } else {
                Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            }
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        btnCancel.setOnClickListener { dialog.dismiss() }

        btnOpenPlaylist.setOnClickListener {
            val url = etM3uUrl.text.toString().trim()
            // A blank name falls back to Custom Playlist.
            val name = etPlaylistName.text.toString().trim().ifEmpty { "Custom Playlist" }

            if (url.isNotEmpty()) {
                tvErrorMsg.visibility = View.GONE
                val intent = Intent(this, com.dortedor.app.TvProChannelListActivity::class.java).apply {
                    putExtra("M3U_URL", url)
                    putExtra("PROVIDER_NAME", name)
                }
                startActivity(intent)
                dialog.dismiss()
            } else {
                tvErrorMsg.visibility = View.VISIBLE
                tvErrorMsg.text = "Please enter a valid M3U URL"
            }
        }

        dialog.show()
    }

    /**
     * Takes a stream URL and, when the advanced section is open, optional User-Agent, Referer and
     * Origin headers and a DRM scheme with license URL, then opens TvVideoPlayerActivity. The
     * preset and DRM choices live in local variables captured by the popup and Play listeners, so
     * they last only as long as this dialog. An exception while building the dialog is logged and
     * no dialog appears.
     */
    private fun showStreamNowDialog() {
        try {
            val dialogView = layoutInflater.inflate(R.layout.dialog_network_stream, null)
            val dialog = AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create()

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Views
            val btnClose = dialogView.findViewById<View>(R.id.btn_close)
            val btnCancel = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
            val btnPlay = dialogView.findViewById<View>(R.id.btn_dialog_play)
            
            val etStreamUrl = dialogView.findViewById<EditText>(R.id.et_stream_url)
            val btnPasteUrl = dialogView.findViewById<View>(R.id.btn_paste_url)
            
            val layoutAdvancedToggle = dialogView.findViewById<View>(R.id.layout_advanced_toggle)
            val cbAdvanced = dialogView.findViewById<CheckBox>(R.id.cb_advanced)
            val layoutAdvancedContainer = dialogView.findViewById<View>(R.id.layout_advanced_container)
            val ivAdvancedArrow = dialogView.findViewById<android.widget.ImageView>(R.id.iv_advanced_arrow)

            // UA Views
            val layoutUaPreset = dialogView.findViewById<View>(R.id.layout_user_agent_preset)
            val tvUaPreset = dialogView.findViewById<TextView>(R.id.tv_user_agent_preset)
            val layoutCustomUa = dialogView.findViewById<View>(R.id.layout_custom_user_agent)
            val etUa = dialogView.findViewById<EditText>(R.id.et_user_agent)

            // Header & Key Views
            val etReferer = dialogView.findViewById<EditText>(R.id.et_referer)
            val etOrigin = dialogView.findViewById<EditText>(R.id.et_origin)
            val etLicenseUrl = dialogView.findViewById<EditText>(R.id.et_license_url)
            
            // Toggle Logic
            val toggleAdvanced = {
                val isVisible = !cbAdvanced.isChecked
                cbAdvanced.isChecked = isVisible
                layoutAdvancedContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
                // Rotate arrow to reflect the expanded state
                ivAdvancedArrow.rotation = if (isVisible) 270f else 90f
            }

            // The checked state also serves as the expanded flag: Play reads cbAdvanced.isChecked
            // to decide whether to send the advanced extras, so the fields are ignored whenever
            // the section is collapsed, even if they were filled.
            layoutAdvancedToggle.setOnClickListener { toggleAdvanced() }
            // The checkbox has already flipped itself: undo that, so toggleAdvanced flips it once
            cbAdvanced.setOnClickListener { cbAdvanced.toggle(); toggleAdvanced() }

            // Paste Logic Helper
            val clipboard = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // Shared by all five paste buttons, with the same rules as the playlist dialog: the
            // first clip item as text, and a toast only when the clipboard is empty.
            val pasteToView = { editText: EditText ->
                if (clipboard.hasPrimaryClip() && (clipboard.primaryClip?.itemCount ?: 0) > 0) {
                    val clipData = clipboard.primaryClip?.getItemAt(0)?.text
                    if (!clipData.isNullOrEmpty()) {
                        editText.setText(clipData.toString())
                    }
                } else {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
                }
            }

            btnPasteUrl.setOnClickListener { pasteToView(etStreamUrl) }
            
            // Apply paste logic to other fields as well
            dialogView.findViewById<View>(R.id.btn_paste_ua).setOnClickListener { pasteToView(etUa) }
            dialogView.findViewById<View>(R.id.btn_paste_referer).setOnClickListener { pasteToView(etReferer) }
            dialogView.findViewById<View>(R.id.btn_paste_origin).setOnClickListener { pasteToView(etOrigin) }
            dialogView.findViewById<View>(R.id.btn_paste_license).setOnClickListener { pasteToView(etLicenseUrl) }

            // UA Preset Logic
            var selectedPresetUa: String? = null
            // Default maps to null, and Custom clears the preset and shows the free-text field.
            // Play checks the shown label for Custom, so tvUaPreset's text and selectedPresetUa
            // must change together, as they do in this listener.
            layoutUaPreset.setOnClickListener {
                val popup = android.widget.PopupMenu(this, layoutUaPreset)
                popup.menu.add("Default")
                popup.menu.add("Chrome (Windows)")
                popup.menu.add("Chrome (Android)")
                popup.menu.add("Firefox (Windows)")
                popup.menu.add("Safari (Mac)")
                popup.menu.add("Safari (iPhone)")
                popup.menu.add("ExoPlayer")
                popup.menu.add("Custom")

                popup.setOnMenuItemClickListener { item ->
                    val title = item.title.toString()
                    tvUaPreset.text = title
                    if (title == "Custom") {
                        layoutCustomUa.visibility = View.VISIBLE
                        selectedPresetUa = null
                    } else {
                        layoutCustomUa.visibility = View.GONE
                        selectedPresetUa = when (title) {
                            "Chrome (Windows)" -> "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36"
                            "Chrome (Android)" -> "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36"
                            "Firefox (Windows)" -> "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0"
                            "Safari (Mac)" -> "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Safari/605.1.15"
                            "Safari (iPhone)" -> "Mozilla/5.0 (iPhone; CPU iPhone OS 16_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Mobile/15E148 Safari/604.1"
                            "ExoPlayer" -> "ExoPlayer/2.18.7"
                            else -> null // Default
                        }
                    }
                    true
                }
                popup.show()
            }
            
            // DRM Logic
            var selectedDrmScheme: String? = null
            val layoutDrmType = dialogView.findViewById<View>(R.id.layout_drm_type)
            val tvDrmType = dialogView.findViewById<TextView>(R.id.tv_drm_type)
            // The chosen title is lower-cased and matched; None, or any title that does not match,
            // resets the scheme to null, which makes Play send no DRM extras.
            layoutDrmType.setOnClickListener {
                 val popup = android.widget.PopupMenu(this, layoutDrmType)
                 popup.menu.add("None")
                 popup.menu.add("ClearKey")
                 popup.menu.add("Widevine")
                 popup.menu.add("Playready")
                 
                 popup.setOnMenuItemClickListener { item ->
                     tvDrmType.text = item.title
                     selectedDrmScheme = when (item.title.toString().lowercase(Locale.getDefault())) {
                         "clearkey" -> "clearkey"
                         "widevine" -> "widevine"
                         "playready" -> "playready"
                         else -> null // None
                     }
                     true
                 }
                 popup.show()
             }


            // Listeners
            btnClose.setOnClickListener { dialog.dismiss() }
            btnCancel.setOnClickListener { dialog.dismiss() }
            
            // Only an empty URL is refused. Example: advanced open, preset Chrome (Windows),
            // Referer and Origin blank, DRM Widevine with no license URL: http_headers holds only
            // User-Agent and no DRM extras are sent. With Custom chosen and an empty field, no
            // User-Agent header is sent.
            btnPlay.setOnClickListener {
                val url = etStreamUrl.text.toString().trim()
                
                // Validation
                if (url.isEmpty()) {
                    Toast.makeText(this, "Please enter a valid Stream URL", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Prepare Intent
                try {
                    // TvVideoPlayerActivity handles all stream types and the advanced headers
                    val intent = Intent(this, com.dortedor.app.TvVideoPlayerActivity::class.java).apply {
                        putExtra("videoUrl", url)
                        putExtra("videoTitle", "Network Stream")
                        
                        if (cbAdvanced.isChecked) {
                            // User Agent
                            val ua = if (tvUaPreset.text.toString() == "Custom") {
                                etUa.text.toString().trim()
                            } else {
                                selectedPresetUa ?: "" // Send empty if Default
                            }
                            
                            val headers = HashMap<String, String>()
                            if (ua.isNotEmpty()) headers["User-Agent"] = ua
                            
                            // Other Headers
                            val ref = etReferer.text.toString().trim()
                            if (ref.isNotEmpty()) headers["Referer"] = ref
                            
                            val origin = etOrigin.text.toString().trim()
                            if (origin.isNotEmpty()) headers["Origin"] = origin

                            // http_headers is left out entirely when no header has a value, so the
                            // player receives either no map or a non-empty one.
                            if (headers.isNotEmpty()) {
                                 putExtra("http_headers", headers)
                            }
                            
                            val licenseUrl = etLicenseUrl.text.toString().trim()
                            if (selectedDrmScheme != null && licenseUrl.isNotEmpty()) {
                                 putExtra("drm_scheme", selectedDrmScheme)
                                 putExtra("drm_license_key", licenseUrl)
                            }
                        }
                    }
                    // The dialog closes before the player starts; if startActivity throws, the
                    // toast appears but the dialog is already gone.
                    dialog.dismiss()
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Error starting player", Toast.LENGTH_SHORT).show()
                }
            }
            
            dialog.show()

        } catch (e: Exception) {
            Log.e(TAG, "Error showing network stream dialog", e)
        }
    }

    private fun setupYourAppsRecyclerView() {
        // As with TV shows, a tap on an app goes through an asynchronous subscription check, and
        // YourAppStatusCallback receives the tapped app.
        ottAppAdapter = OttAppAdapter(ottAppsList) { app ->
            // Check subscription status before opening
            SubscriptionHelper.checkSubscriptionStatus(YourAppStatusCallback(this, app), false)
        }
        
        // PREVENT_WHEN_EMPTY prevents state restoration conflicts when list changes
        ottAppAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        
        rvYourApps.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        
        // Setup TV focus handling for D-pad navigation
        TvFocusHelper.setupRecyclerView(rvYourApps)
        
        rvYourApps.adapter = ottAppAdapter
    }

    // Setup Platforms RecyclerView
    private fun setupPlatformsRecyclerView() {
        // Platform taps have no subscription check here. The category id is built from the name,
        // so a platform named Xyz opens CategoryActivity with category_id platform_Xyz and Xyz as
        // both platform_name and category_title.
        platformAdapter = PlatformAdapter(platformsList) { platform ->
            // Open CategoryActivity with movies for this OTT platform
            val intent = Intent(this, CategoryActivity::class.java).apply {
                putExtra("category_id", "platform_${platform.name}")
                putExtra("platform_name", platform.name)
                putExtra("category_title", platform.name)
            }
            startActivity(intent)
        }
        
        // PREVENT_WHEN_EMPTY prevents state restoration conflicts when list changes
        platformAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        
        rvPlatforms.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        
        // Setup TV focus handling for D-pad navigation
        TvFocusHelper.setupRecyclerView(rvPlatforms)
        
        rvPlatforms.adapter = platformAdapter
    }

    // Helper to fetch live, movie and series counts into the IPTV dialog
    fun fetchIptvCounts(apiUrl: String, user: String, pass: String, dialogView: View) {
         // Starts three independent requests to player_api.php with the actions get_live_streams,
         // get_vod_streams and get_series, each filling its own counter, and they may finish in
         // any order. A new OkHttpClient is built on every call. The counters are looked up in
         // dialogView, so the caller has to pass the IPTV dialog's root view.
         val apiClient = OkHttpClient()
         val tvLiveCount = dialogView.findViewById<TextView>(R.id.tv_info_live_count)
         val tvMoviesCount = dialogView.findViewById<TextView>(R.id.tv_info_movies_count)
         val tvSeriesCount = dialogView.findViewById<TextView>(R.id.tv_info_series_count)
         
         // Initial State
         tvLiveCount?.text = "Loading..."
         tvMoviesCount?.text = "Loading..."
         tvSeriesCount?.text = "Loading..."

        // Get Live Streams Count
        apiClient.newCall(Request.Builder().url("$apiUrl/player_api.php?username=${android.net.Uri.encode(user)}&password=${android.net.Uri.encode(pass)}&action=get_live_streams").build())
             .enqueue(object : Callback {
                 // OkHttp runs these callbacks off the main thread, so every text change goes
                 // through runOnUiThread; a network failure shows Error.
                 override fun onFailure(call: Call, e: IOException) { 
                     runOnUiThread { tvLiveCount?.text = "Error" } 
                 }
                 override fun onResponse(call: Call, response: Response) {
                     try {
                         // The count is the length of a top-level JSON array: a null body counts
                         // as [] and shows 0+ Channels, while a body that is not an array, such as
                         // an error object, throws and shows N/A.
                         val body = response.body?.string() ?: "[]"
                         val jsonArray = org.json.JSONArray(body)
                         val totalCount = jsonArray.length()
                         
                         runOnUiThread { tvLiveCount?.text = "${totalCount}+ Channels" }
                     } catch (_: Exception) {
                         runOnUiThread { tvLiveCount?.text = "N/A" }
                     }
                 }
             })

        // Get Movies Count
        apiClient.newCall(Request.Builder().url("$apiUrl/player_api.php?username=${android.net.Uri.encode(user)}&password=${android.net.Uri.encode(pass)}&action=get_vod_streams").build())
             .enqueue(object : Callback {
                 override fun onFailure(call: Call, e: IOException) { 
                     runOnUiThread { tvMoviesCount?.text = "Error" } 
                 }
                 override fun onResponse(call: Call, response: Response) {
                     try {
                         val body = response.body?.string() ?: "[]"
                         val jsonArray = org.json.JSONArray(body)
                         val totalCount = jsonArray.length()
                         runOnUiThread { tvMoviesCount?.text = "${totalCount}+ Movies" }
                     } catch (_: Exception) {
                         runOnUiThread { tvMoviesCount?.text = "N/A" }
                     }
                 }
             })
             
        // Get Series Count
        apiClient.newCall(Request.Builder().url("$apiUrl/player_api.php?username=${android.net.Uri.encode(user)}&password=${android.net.Uri.encode(pass)}&action=get_series").build())
             .enqueue(object : Callback {
                 override fun onFailure(call: Call, e: IOException) { 
                     runOnUiThread { tvSeriesCount?.text = "Error" } 
                 }
                 override fun onResponse(call: Call, response: Response) {
                     try {
                         val body = response.body?.string() ?: "[]"
                         val jsonArray = org.json.JSONArray(body)
                         val totalCount = jsonArray.length()
                         runOnUiThread { tvSeriesCount?.text = "${totalCount}+ Series" }
                     } catch (_: Exception) {
                         runOnUiThread { tvSeriesCount?.text = "N/A" }
                     }
                 }
             })
     }

    /**
     * Takes a server address, username and password, typed in or taken from a full link, checks
     * them with one request to player_api.php, and hands the reply to IptvCheckCallback with the
     * four holders below, the progress bar, the button and both layouts. The refresh button and
     * the Live, Movies and Series buttons do nothing while validatedApiUrl is empty.
     */
    private fun showOmnixIptvDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_omnix_iptv, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Smart Fill Views
        val etSmartFillUrl = dialogView.findViewById<EditText>(R.id.et_smart_fill_url)
        val btnSmartFill = dialogView.findViewById<TextView>(R.id.btn_smart_fill)

        // Views
        val etApiUrl = dialogView.findViewById<EditText>(R.id.et_api_url)
        val etUsername = dialogView.findViewById<EditText>(R.id.et_username)
        val etPassword = dialogView.findViewById<EditText>(R.id.et_password)
        val ivTogglePassword = dialogView.findViewById<ImageView>(R.id.iv_toggle_password)
        val btnCheck = dialogView.findViewById<View>(R.id.btn_check_iptv)
        
        // Smart Fill Logic
        btnSmartFill.setOnClickListener {
            val url = etSmartFillUrl.text.toString().trim()
            if (url.isNotEmpty()) {
                try {
                    val uri = android.net.Uri.parse(url)
                    val port = if (uri.port != -1) ":${uri.port}" else ""
                    val host = "${uri.scheme}://${uri.host}$port"
                    val username = uri.getQueryParameter("username")
                    val password = uri.getQueryParameter("password")
                    
                    // Basic validation
                    if (host != "null://null") {
                         etApiUrl.setText(host)
                    }
                    if (!username.isNullOrEmpty()) etUsername.setText(username)
                    if (!password.isNullOrEmpty()) etPassword.setText(password)
                } catch (e: Exception) {
                    Toast.makeText(this, "Invalid URL format", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Toggle Password Visibility
        var isPasswordVisible = false
        ivTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType resets the cursor, so it is put back at the end of the text.
            etPassword.setSelection(etPassword.text.length)
        }

        val btnCancel = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
        val btnClose = dialogView.findViewById<View>(R.id.btn_close)
        val pbLoading = dialogView.findViewById<ProgressBar>(R.id.pb_loading)
        val tvError = dialogView.findViewById<TextView>(R.id.tv_error_msg)

        // Layouts
        val layoutInputForm = dialogView.findViewById<View>(R.id.layout_input_form)
        val layoutInfo = dialogView.findViewById<View>(R.id.layout_iptv_info)

        // Single-element holders shared by reference between these listeners and
        // IptvCheckCallback, so a value written into element is seen by refresh and openXtream;
        // all four start as empty strings.
        val validatedApiUrl = kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = "" }
        val validatedUser = kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = "" }
        val validatedPass = kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = "" }
        val currentServerName = kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = "" }

        btnCancel?.setOnClickListener { dialog.dismiss() }
        btnClose.setOnClickListener { 
            dialog.dismiss() 
        }
        

         // Refresh Button
         dialogView.findViewById<View>(R.id.btn_refresh_info)?.setOnClickListener {
             if (!validatedApiUrl.element.isNullOrEmpty()) {
                 // The !! operators expect the user and password holders to be non-null whenever
                 // the URL holder is non-empty.
                 fetchIptvCounts(validatedApiUrl.element!!, validatedUser.element!!, validatedPass.element!!, dialogView)
                 Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show()
             }
         }

        btnCheck.setOnClickListener {
             // 1. Capture values
             val apiUrlInput = etApiUrl.text.toString().trim().removeSuffix("/")
             val usernameInput = etUsername.text.toString().trim()
             val passwordInput = etPassword.text.toString().trim()

             // 2. Validation
             if (apiUrlInput.isEmpty() || usernameInput.isEmpty() || passwordInput.isEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.text = "Please fill all required fields"
                return@setOnClickListener
            }

            // 3. Check Status
            pbLoading.visibility = View.VISIBLE
            tvError.visibility = View.GONE
            // IptvCheckCallback re-enables the button when the answer arrives.
            btnCheck.isEnabled = false // Prevent double clicks

            val client = OkHttpClient()
            val url = "$apiUrlInput/player_api.php?username=${android.net.Uri.encode(usernameInput)}&password=${android.net.Uri.encode(passwordInput)}"
            // An address without http:// or https:// is refused here, as a failed connection is.
            val request = try { Request.Builder().url(url).build() } catch (e: IllegalArgumentException) {
                pbLoading.visibility = View.GONE
                btnCheck.isEnabled = true
                tvError.visibility = View.VISIBLE
                tvError.text = "Connection Failed: ${e.message}"
                return@setOnClickListener
            }

            client.newCall(request).enqueue(
                IptvCheckCallback(this, pbLoading, btnCheck, tvError, layoutInputForm, layoutInfo, apiUrlInput, dialogView,
                    usernameInput, passwordInput, validatedApiUrl, validatedUser, validatedPass, currentServerName)
            )
        }

        // Helper to open Xtream Activity
        fun openXtream(type: String, title: String) {
            // Opens TvProChannelListActivity with the stored server, credentials and content type,
            // titled with the server name and section: a server name S with Movies gives S -
            // Movies. The dialog closes only when a server is stored.
            if (!validatedApiUrl.element.isNullOrEmpty()) {
                val intent = Intent(this, TvProChannelListActivity::class.java).apply {
                    putExtra("XTREAM_API_URL", validatedApiUrl.element)
                    putExtra("XTREAM_USER", validatedUser.element)
                    putExtra("XTREAM_PASS", validatedPass.element)
                    putExtra("XTREAM_TYPE", type) // "live", "movie", "series"
                    putExtra("PROVIDER_NAME", "${currentServerName.element} - $title")
                }
                startActivity(intent)
                dialog.dismiss()
            }
        }

        // Add listeners to the buttons
        dialogView.findViewById<View>(R.id.btn_open_live)?.setOnClickListener {
            openXtream("live", "Live TV")
        }
        dialogView.findViewById<View>(R.id.btn_open_movies)?.setOnClickListener {
            openXtream("movie", "Movies")
        }
        dialogView.findViewById<View>(R.id.btn_open_series)?.setOnClickListener {
            openXtream("series", "Series")
        }

        dialog.show()
    }
}
