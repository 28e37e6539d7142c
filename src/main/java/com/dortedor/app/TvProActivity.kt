/*
 * Shows a grid of M3U providers with two tabs, TV Pro and sports, each loaded once into its own
 * cache and narrowed by category and search text. A fetch fills the tab's cache and copies it into
 * providers only if that tab is still showing. Then updateCategories rebuilds the category list,
 * and filterProviders refills filteredProviders, which the grid adapter displays. When started
 * with NESTED_ITEMS_JSON, the screen shows that passed-in list instead of fetching, and hides the
 * tabs, swipe refresh and bottom navigation. A tapped provider passes a premium check and then an
 * optional passcode, and opens either another copy of this screen for its nested items or the
 * channel list.
 */
package com.dortedor.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.load.DecodeFormat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.M3uProvider
import com.dortedor.app.utils.NetworkClient
import com.dortedor.app.utils.SecureConfigManager
import com.dortedor.app.utils.SidebarUtils
import com.dortedor.app.utils.TopNavigationHelper
import com.dortedor.app.utils.TvFocusHelper
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Every change to the lists and adapters happens on the main thread; background paths hand their
 * results back through runOnUiThread or withContext(Dispatchers.Main) first.
 */
class TvProActivity : AppCompatActivity() {

    private lateinit var rvProviders: RecyclerView
    private lateinit var rvCategories: RecyclerView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Both adapters keep the list objects they were built with, so providers, filteredProviders
     * and categories are changed in place and never reassigned.
     */
    private lateinit var adapter: ProviderAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * Holds the active tab's providers, or the nested items; it is the source both for building
     * categories and for filtering.
     */
    private val providers = mutableListOf<M3uProvider>()
    /**
     * This is the same list object the grid adapter reads, so filterProviders clears and refills
     * it and then notifies the adapter.
     */
    private val filteredProviders = mutableListOf<M3uProvider>()
    /**
     * Once updateCategories has run, entry 0 is always "All"; before that the list is empty, which
     * filterProviders treats as "All".
     */
    private val categories = mutableListOf<String>()

    /**
     * Index into categories that CategoryAdapter reads at bind time to mark the selected tab; 0
     * means "All".
     */
    private var selectedCategoryIndex = 0

    // Firebase Reference
    private var firebaseRef: DatabaseReference? = null
    /**
     * Kept so that a refresh and onDestroy can detach it; addValueEventListener keeps firing on
     * every database change until it is removed.
     */
    private var firebaseListener: ValueEventListener? = null

    /**
     * Stays false until the subscription callback answers, so taps made before then open the
     * premium screen.
     */
    private var isPremiumStatus = false

    /**
     * Kotlin runs all property initializers at construction, so the fields declared below this
     * method are ready here. Both adapters must be set up before any path that calls
     * updateCategories or filterProviders, because those touch the lateinit adapters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_pro)

        // Edge-to-Edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Lets the window paint behind the system bars, so the transparent status bar below shows
        // the layout underneath.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        // Views
        rvProviders = findViewById(R.id.rv_providers)
        rvCategories = findViewById(R.id.rv_categories)
        loadingIndicator = findViewById(R.id.loading_indicator)
        
        // Toggle Views
        btnTypeTvPro = findViewById(R.id.btn_type_tv_pro)
        btnTypeSports = findViewById(R.id.btn_type_sports)
        llTypeToggle = findViewById(R.id.ll_type_toggle)

        // switchToTab ignores a tap on the tab that is already showing. The following
        // updateTabStyles paints TV Pro as selected because isShowingSports starts false.
        btnTypeTvPro?.setOnClickListener { switchToTab(false) }
        btnTypeSports?.setOnClickListener { switchToTab(true) }
        updateTabStyles()
        
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)

        // Nav Bar Views
        logoView = findViewById(R.id.nav_logo)
        btnSearch = findViewById(R.id.nav_btn_search)
        val btnBack = findViewById<View>(R.id.btn_back)
        searchBarLayout = findViewById(R.id.search_mode_layout)
        normalNavLayout = findViewById(R.id.normal_nav_layout)

        etSearch = findViewById(R.id.et_search)
        btnCloseSearch = findViewById(R.id.btn_close_search)

        // Swipe Refresh Setup
        swipeRefreshLayout.setColorSchemeResources(R.color.gold, R.color.berry_red)
        // A refresh re-fetches only the active tab; every result path of both fetches sets
        // isRefreshing back to false.
        swipeRefreshLayout.setOnRefreshListener {
            if (isShowingSports) fetchSportProviders() else fetchProviders()
        }

        btnBack?.setOnClickListener { finish() }

        // Swaps the normal nav layout for the search layout and asks for the soft keyboard on the
        // search field.
        btnSearch?.setOnClickListener {
            normalNavLayout?.visibility = View.GONE
            searchBarLayout?.visibility = View.VISIBLE
            etSearch?.requestFocus()

            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }

        setupRecyclerView()
        setupCategoryRecyclerView()
        // The category row starts hidden, and updateCategories hides it again after every rebuild;
        // nothing in this class makes it visible.
        rvCategories.visibility = View.GONE

        setupSearch()

        // --- HANDLE INTENT EXTRAS (Nested Navigation) ---
        val nestedItemsJson = intent.getStringExtra("NESTED_ITEMS_JSON")
        val categoryTitle = intent.getStringExtra("CATEGORY_TITLE")

        // Nested mode: the list comes from the launching copy of this screen (see
        // proceedToProvider) instead of the network.
        if (!nestedItemsJson.isNullOrEmpty()) {
            // Hide toggle
            llTypeToggle?.visibility = View.GONE
            
            // Customize View for Nested Mode
            
            // 1. Show Title
            val titleView = findViewById<TextView>(R.id.tv_title)
            titleView?.text = categoryTitle
            titleView?.visibility = View.VISIBLE

            // 2. Hide Logo
            logoView?.visibility = View.GONE

            // 3. Disable Swipe Refresh
            swipeRefreshLayout.isEnabled = false

            try {
                // The TypeToken keeps the generic element type so Gson builds M3uProvider objects
                // rather than maps.
                val listType = object : TypeToken<MutableList<M3uProvider>>() {}.type
                val passedProviders = com.google.gson.Gson().fromJson<MutableList<M3uProvider>>(nestedItemsJson, listType)
                providers.clear()
                
                // JSON null entries become null elements, and entries without a name are dropped
                // because the grid shows names.
                val safeProviders = passedProviders.filterNotNull().filter { it.name != null }
                providers.addAll(safeProviders)
                
                // Categories are rebuilt before filtering so that selectedCategoryIndex points
                // into the new list.
                updateCategories()
                filterProviders("") 
                loadingIndicator.visibility = View.GONE
            } catch (e: Exception) {
            }
        } else {
            // Default Fetch (TV PRO)
            fetchProviders()
        }

        // Runs in both modes; the answer arrives asynchronously in isPremiumStatus.
        checkUserStatus()

        // --- Sidebar & Navigation Setup ---
        SidebarUtils.setupSidebar(this)

        // HIDE BOTTOM NAVIGATION IF NESTED
        if (!nestedItemsJson.isNullOrEmpty()) {
            // With the bottom navigation hidden, the Menu key shortcut in dispatchKeyEvent no
            // longer fires.
            findViewById<View>(R.id.bottom_navigation_bar)?.visibility = View.GONE
            findViewById<View>(R.id.tv_header_navigation)?.visibility = View.GONE
        }
    }

    /**
     * Fetch results replace providers only when they belong to the tab this flag says is showing.
     */
    private var isShowingSports = false
    /**
     * Once a tab's flag is true, switching back to that tab reuses its cache instead of fetching.
     */
    private var isTvProLoaded = false
    private var isSportsLoaded = false
    /**
     * Each tab's last full result; these caches are kept across tab switches and replaced
     * wholesale by each fetch of that tab.
     */
    private val tvProProvidersCache = mutableListOf<M3uProvider>()
    private val sportProvidersCache = mutableListOf<M3uProvider>()

    private var btnTypeTvPro: TextView? = null
    private var btnTypeSports: TextView? = null
    private var llTypeToggle: View? = null

    // Other Views
    private var logoView: android.widget.ImageView? = null
    private var btnSearch: android.widget.ImageView? = null
    private var searchBarLayout: View? = null
    private var normalNavLayout: View? = null
    private var etSearch: EditText? = null
    private var btnCloseSearch: android.widget.ImageView? = null

    private fun setupSearch() {
        // Also wires the shared top navigation and repeats the nested-mode hiding of the
        // navigation bars.
        TopNavigationHelper.setupNavigation(this, R.id.top_nav_tv_pro)

        val isNested = intent.hasExtra("NESTED_ITEMS_JSON")
        if (isNested) {
             findViewById<View>(R.id.bottom_navigation_bar)?.visibility = View.GONE
             findViewById<View>(R.id.tv_header_navigation)?.visibility = View.GONE
        }

        btnCloseSearch?.setOnClickListener {
            closeSearch()
        }

        etSearch?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit reruns the full category and text filter. Clearing the field in
            // closeSearch also lands here with an empty query.
            override fun afterTextChanged(s: android.text.Editable?) {
                filterProviders(s.toString())
            }
        })
    }

    /**
     * Returns to the normal nav bar with no query, so the grid again shows the whole current
     * category.
     */
    private fun closeSearch() {
        searchBarLayout?.visibility = View.GONE
        etSearch?.text?.clear()
        normalNavLayout?.visibility = View.VISIBLE
        filterProviders("")

        val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // Hiding the keyboard uses the search field's window token.
        imm.hideSoftInputFromWindow(etSearch?.windowToken, 0)
    }

    /**
     * Filters in two steps: category first, then a case-insensitive substring match on the name,
     * using the default locale for both sides. Example: with categories ["All","Movies","News"],
     * index 2 and query "bb", only providers in "News" whose name contains "bb" remain, so "BBC
     * One" matches.
     */
    private fun filterProviders(query: String) {
        // An empty categories list means updateCategories has not run yet, so everything is
        // treated as "All".
        val currentCategory = if (categories.isNotEmpty()) categories[selectedCategoryIndex] else "All"

        val categoryFiltered = if (currentCategory == "All") {
            providers
        } else {
            providers.filter { it.category == currentCategory }
        }

        filteredProviders.clear()

        if (query.isEmpty()) {
            filteredProviders.addAll(categoryFiltered)
        } else {
            filteredProviders.addAll(categoryFiltered.filter {
                // Providers with a null name never match a non-empty query.
                it.name?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == true
            })
        }
        // A full refresh, because the list contents are replaced wholesale.
        adapter.notifyDataSetChanged()
    }

    private fun setupCategoryRecyclerView() {
        // Notifying both the old and the new position moves the highlight. The current search text
        // is kept, and the grid jumps back to the top of the new result.
        categoryAdapter = CategoryAdapter(categories) { position ->
            val prev = selectedCategoryIndex
            selectedCategoryIndex = position
            categoryAdapter.notifyItemChanged(prev)
            categoryAdapter.notifyItemChanged(selectedCategoryIndex)

            val currentQuery = etSearch?.text?.toString() ?: ""
            filterProviders(currentQuery)

            rvProviders.scrollToPosition(0)
        }
        rvCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        TvFocusHelper.setupRecyclerView(rvCategories)
        rvCategories.adapter = categoryAdapter
    }

    /**
     * Rebuilds the category list and keeps the selection by name across rebuilds. Example:
     * "Sports" was at index 3 and the new list is ["All","Kids","Sports"], so the index becomes 2;
     * if "Sports" no longer exists, the index falls back to 0 ("All").
     */
    private fun updateCategories() {
        // The bounds check is needed because the index may belong to a list that has since
        // changed.
        val currentSelection = if (categories.isNotEmpty() && selectedCategoryIndex >= 0 && selectedCategoryIndex < categories.size) {
            categories[selectedCategoryIndex]
        } else {
            "All"
        }

        // Null and empty categories are dropped and duplicates merged. String's natural order is
        // case-sensitive, so upper-case names sort before lower-case ones.
        val categoriesSet = providers.mapNotNull { it.category }
                                     .filter { it.isNotEmpty() }
                                     .distinct()
                                     .sorted() // Sort alphabetically

        categories.clear()
        categories.add("All")
        categories.addAll(categoriesSet)

        val newIndex = categories.indexOf(currentSelection)
        selectedCategoryIndex = if (newIndex != -1) newIndex else 0

        // The adapter is notified before scrolling so the target position exists.
        categoryAdapter.notifyDataSetChanged()
        if (selectedCategoryIndex > 0) rvCategories.scrollToPosition(selectedCategoryIndex)

        rvCategories.visibility = View.GONE
    }

    private fun setupRecyclerView() {
        // The first gate uses the cached isPremiumStatus; openProvider then applies its own
        // per-provider check.
        adapter = ProviderAdapter(filteredProviders) { provider ->
            if (isPremiumUser()) {
                openProvider(provider)
            } else {
                showPremiumPopup()
            }
        }
        // Example: 1920 px at density 2.0 is 960 dp, and 960 / 140 gives 6 columns; a 411 dp phone
        // gives 2, which is raised to the minimum of 3.
        val spanCount = calculateSpanCount()
        rvProviders.layoutManager = GridLayoutManager(this, spanCount)
        TvFocusHelper.setupRecyclerView(rvProviders)
        rvProviders.adapter = adapter
    }

    private fun calculateSpanCount(): Int {
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val columns = (dpWidth / 140).toInt()
        return if (columns < 3) 3 else columns
    }

    private fun checkUserStatus() {
        // The callback only stores the flag; nothing already on screen is updated when it arrives.
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                isPremiumStatus = isPremium
            }
        })
    }


    private fun isPremiumUser(): Boolean {
        return isPremiumStatus
    }

    /**
     * A paid provider is checked again against SubscriptionHelper.isPremiumUser(), a different
     * source than isPremiumStatus. A non-empty passcode then puts the passcode dialog in front of
     * proceedToProvider.
     */
    private fun openProvider(provider: M3uProvider) {
        if (provider.isPaid && !SubscriptionHelper.isPremiumUser()) {
            showPremiumPopup()
            return
        }

        if (!provider.passcode.isNullOrEmpty()) {
            showPasscodeDialog(provider)
        } else {
            proceedToProvider(provider)
        }
    }

    /**
     * A provider with child items opens a new copy of this activity, which reads them back in
     * onCreate. Each level adds one activity to the stack, so back returns one level at a time; a
     * leaf opens the channel list.
     */
    private fun proceedToProvider(provider: M3uProvider) {
        // RECURSIVE NAVIGATION:
        if (!provider.items.isNullOrEmpty()) {
            // Launch SAME Activity with new data and hide bottom nav
            val intent = Intent(this, TvProActivity::class.java)
            val gson = com.google.gson.Gson()
            val json = gson.toJson(provider.items)
            intent.putExtra("NESTED_ITEMS_JSON", json)
            intent.putExtra("CATEGORY_TITLE", provider.name)
            startActivity(intent)
        } else {
            launchProviderActivity(provider)
        }
    }

    private fun launchProviderActivity(provider: M3uProvider) {
        // m3u takes priority; an empty m3u string counts as absent, so url is used instead.
        val finalUrl = if (!provider.m3u.isNullOrEmpty()) provider.m3u else provider.url

        val intent = Intent(this, TvProChannelListActivity::class.java)
        intent.putExtra("M3U_URL", finalUrl)
        intent.putExtra("PROVIDER_NAME", provider.name)
        startActivity(intent)
    }

    /**
     * Builds the dialog in code. Unlock compares the typed text exactly, case included, with
     * provider.passcode. A match dismisses the dialog and continues to proceedToProvider; a
     * mismatch shakes the field and leaves the dialog open for another try.
     */
    private fun showPasscodeDialog(provider: M3uProvider) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val mainLayout = android.widget.LinearLayout(this)
        mainLayout.orientation = android.widget.LinearLayout.VERTICAL
        mainLayout.setPadding(50, 50, 50, 50)

        val background = android.graphics.drawable.GradientDrawable()
        background.setColor(Color.parseColor("#1A1A1A"))
        background.cornerRadius = 20f
        background.setStroke(2, Color.parseColor("#333333"))
        mainLayout.background = background

        mainLayout.layoutParams = android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val title = TextView(this)
        title.text = "Enter Passcode"
        title.textSize = 20f
        title.setTextColor(Color.WHITE)
        title.gravity = android.view.Gravity.CENTER
        title.setPadding(0, 0, 0, 30)
        mainLayout.addView(title)

        val input = EditText(this)
        input.hint = "Passcode"
        input.setHintTextColor(Color.GRAY)
        input.setTextColor(Color.WHITE)
        input.textSize = 18f

        val inputBg = android.graphics.drawable.GradientDrawable()
        inputBg.setColor(Color.parseColor("#333333"))
        inputBg.cornerRadius = 10f
        input.background = inputBg

        input.setPadding(30, 20, 30, 20)
        // The password variation masks the typed characters.
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD

        val inputParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        inputParams.setMargins(0, 0, 0, 30)
        input.layoutParams = inputParams
        mainLayout.addView(input)

        val btnLayout = android.widget.LinearLayout(this)
        btnLayout.orientation = android.widget.LinearLayout.HORIZONTAL
        btnLayout.gravity = android.view.Gravity.CENTER

        val btnOk = Button(this)
        btnOk.text = "Unlock"
        btnOk.setTextColor(Color.BLACK)

        val btnBg = android.graphics.drawable.GradientDrawable()
        btnBg.setColor(Color.parseColor("#FFD700"))
        btnBg.cornerRadius = 10f
        btnOk.background = btnBg

        val btnParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        btnOk.layoutParams = btnParams

        btnOk.setOnClickListener {
            val enteredPass = input.text.toString()
            if (enteredPass == provider.passcode) {
                dialog.dismiss()
                proceedToProvider(provider)
            } else {
                val shake = AnimationUtils.loadAnimation(this, R.anim.shake_animation)
                if (shake != null) input.startAnimation(shake)
            }
        }

        btnLayout.addView(btnOk)
        mainLayout.addView(btnLayout)

        dialog.setContentView(mainLayout)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))

        // Example: on a 1080 px wide screen the dialog is 918 px wide. The size is set after
        // setContentView, right before show.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }

    private fun showPremiumPopup() {
        val intent = Intent(this, PrimeBuyActivity::class.java)
        startActivity(intent)
    }

    private fun switchToTab(showSports: Boolean) {
        // Returning early for the current tab prevents a needless clear and reload.
        if (isShowingSports == showSports) return
        isShowingSports = showSports
        updateTabStyles()

        // providers is emptied at once; a cached tab is refilled on the spot, otherwise the fetch
        // refills it when its result arrives.
        providers.clear()
        if (isShowingSports) {
            if (isSportsLoaded) {
                providers.addAll(sportProvidersCache)
                updateCategories()
                filterProviders(etSearch?.text?.toString() ?: "")
            } else {
                fetchSportProviders()
            }
        } else {
             if (isTvProLoaded) {
                providers.addAll(tvProProvidersCache)
                updateCategories()
                filterProviders(etSearch?.text?.toString() ?: "")
            } else {
                fetchProviders()
            }
        }
    }

    /**
     * The selected tab gets the filled background and black text; the other gets the outline
     * background and white text.
     */
    private fun updateTabStyles() {
        if (isShowingSports) {
            btnTypeSports?.setBackgroundResource(R.drawable.bg_toggle_selected)
            btnTypeSports?.setTextColor(Color.BLACK)
            btnTypeTvPro?.setBackgroundResource(R.drawable.bg_toggle_unselected)
            btnTypeTvPro?.setTextColor(Color.WHITE)
        } else {
            btnTypeTvPro?.setBackgroundResource(R.drawable.bg_toggle_selected)
            btnTypeTvPro?.setTextColor(Color.BLACK)
            btnTypeSports?.setBackgroundResource(R.drawable.bg_toggle_unselected)
            btnTypeSports?.setTextColor(Color.WHITE)
        }
    }

    /**
     * The spinner appears only on a first load that is not a swipe, so a refresh or a reload with
     * data keeps the list visible.
     */
    private fun fetchSportProviders() {
        if (!swipeRefreshLayout.isRefreshing && sportProvidersCache.isEmpty()) {
             loadingIndicator.visibility = View.VISIBLE
        }

        // The configured URL comes first; otherwise the URL is read once from the "sportapi"
        // database node.
        val sportApiUrl = SecureConfigManager.getSportApiUrl()
        if (!sportApiUrl.isNullOrEmpty()) {
            fetchSportsFromUrl(sportApiUrl)
        } else {
            val database = com.google.firebase.database.FirebaseDatabase.getInstance()
            val ref = database.getReference("sportapi")
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                    // The read can complete after the activity is closing, so its views are left
                    // alone then.
                    if (isFinishing || isDestroyed) return
                    // Prefers a "url" child, and otherwise takes the node's own value when it
                    // looks like an http(s) address.
                    var url = snapshot.child("url").value?.toString()
                    // Fall back to a plain URL stored directly at the node
                    if (url.isNullOrEmpty()) {
                        val rootValue = snapshot.value?.toString()
                        if (!rootValue.isNullOrEmpty() && (rootValue.startsWith("http") || rootValue.startsWith("https"))) {
                            url = rootValue
                        }
                    }
                    if (!url.isNullOrEmpty()) {
                        fetchSportsFromUrl(url)
                    } else {
                        loadingIndicator.visibility = View.GONE
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                     if (isFinishing || isDestroyed) return
                     loadingIndicator.visibility = View.GONE
                     swipeRefreshLayout.isRefreshing = false
                }
            })
        }
    }

    private fun fetchSportsFromUrl(url: String) {
        // Runs on the IO dispatcher because execute() blocks. lifecycleScope cancels the coroutine
        // when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
             try {
                 val request = Request.Builder().url(url).build()
                 val response = NetworkClient.get().newCall(request).execute()
                 if (response.isSuccessful && response.body != null) {
                     val listType = object : TypeToken<MutableList<M3uProvider>>() {}.type
                     // use closes the reader after parsing, so the connection is released on
                     // success.
                     val fetchedProviders: List<M3uProvider?> = response.body!!.charStream().use { com.google.gson.Gson().fromJson(it, listType) }
                     withContext(Dispatchers.Main) {
                         sportProvidersCache.clear()
                         // Safe add
                         val safeProviders = fetchedProviders.filterNotNull().filter { it.name != null }
                         sportProvidersCache.addAll(safeProviders)
                         isSportsLoaded = true
                         // The cache and the loaded flag are updated even if the user has switched
                         // back to TV Pro, so a later switch shows this data without fetching.
                         if (isShowingSports) {
                             providers.clear()
                             providers.addAll(sportProvidersCache)
                             updateCategories()
                             filterProviders(etSearch?.text?.toString() ?: "")
                         }
                         loadingIndicator.visibility = View.GONE
                         swipeRefreshLayout.isRefreshing = false
                     }
                 } else {
                      // A failed status still has its response closed; the spinners stop without
                      // touching the lists.
                      response.close()
                      withContext(Dispatchers.Main) {
                          loadingIndicator.visibility = View.GONE
                          swipeRefreshLayout.isRefreshing = false
                      }
                 }
             } catch (e: Exception) {
                  
                  if (isFinishing || isDestroyed) return@launch
                  withContext(Dispatchers.Main) {
                       loadingIndicator.visibility = View.GONE
                       swipeRefreshLayout.isRefreshing = false
                  }
             }
        }
    }

    /**
     * Loads TV Pro from one of two sources: the configured URL through an OkHttp async call, or
     * else a live listener on the "m3upro" node. Both paths end the same way: fill the cache, set
     * the loaded flag, copy into providers if TV Pro is showing, rebuild categories, refilter with
     * the current text, and stop the spinners.
     */
    private fun fetchProviders() {
        if (!swipeRefreshLayout.isRefreshing && tvProProvidersCache.isEmpty()) {
             loadingIndicator.visibility = View.VISIBLE
        }

        val secureTvProUrl = SecureConfigManager.getM3uProUrl()

        if (!secureTvProUrl.isNullOrEmpty()) {
            val request = Request.Builder().url(secureTvProUrl).build()
            // OkHttp calls back on its own thread, so every view change is wrapped in
            // runOnUiThread.
            NetworkClient.get().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        loadingIndicator.visibility = View.GONE
                        swipeRefreshLayout.isRefreshing = false
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Without a body there is nothing to parse, so only the spinners are stopped.
                    response.body?.let { body ->
                        try {
                            val listType = object : TypeToken<MutableList<M3uProvider>>() {}.type
                            // Parsing happens on the callback thread, before switching to the UI
                            // thread.
                            val fetchedProviders: List<M3uProvider?> = body.charStream().use { com.google.gson.Gson().fromJson(it, listType) }

                            // Safe add & Filter nulls
                            val safeProviders = fetchedProviders.filterNotNull().filter { it.name != null }

                            runOnUiThread {
                                tvProProvidersCache.clear()
                                tvProProvidersCache.addAll(safeProviders)
                                isTvProLoaded = true

                                if (!isShowingSports) {
                                    providers.clear()
                                    providers.addAll(tvProProvidersCache)
                                }
                                
                                // Categories are rebuilt even while sports is showing, which then
                                // recomputes them from the unchanged sports list.
                                updateCategories()
                                if (!etSearch?.text.isNullOrEmpty()) {
                                    filterProviders(etSearch?.text.toString())
                                } else {
                                    filterProviders("")
                                }
                                loadingIndicator.visibility = View.GONE
                                swipeRefreshLayout.isRefreshing = false
                            }
                        } catch (e: Exception) {
                            runOnUiThread { loadingIndicator.visibility = View.GONE; swipeRefreshLayout.isRefreshing = false }
                        }
                    } ?: run {
                        runOnUiThread { loadingIndicator.visibility = View.GONE; swipeRefreshLayout.isRefreshing = false }
                    }
                }
            })
        } else {
            // A refresh replaces the listener of the previous load instead of adding another.
            firebaseListener?.let { firebaseRef?.removeEventListener(it) }
            firebaseRef = FirebaseDatabase.getInstance().getReference("m3upro")

            // The listener stays attached, so every database change reruns the parse and rebuilds
            // the list, keeping the current category and query.
            firebaseListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Each child is parsed on its own, so one malformed entry is logged and
                    // skipped without losing the rest.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val newProviders = mutableListOf<M3uProvider>()
                        for (child in snapshot.children) {
                            try {
                                val p = child.getValue(M3uProvider::class.java)
                                if (p != null) {
                                    newProviders.add(p)
                                }
                            } catch (e: Exception) {
                                Log.e("TvProActivity", "Error parsing provider: ${e.message}")
                            }
                        }

                        withContext(Dispatchers.Main) {
                            // The change can arrive after the activity is closing, and the lists
                            // and views are left untouched then.
                            if (isDestroyed || isFinishing) return@withContext

                            tvProProvidersCache.clear()
                            tvProProvidersCache.addAll(newProviders)
                            isTvProLoaded = true

                            if (!isShowingSports) {
                                providers.clear()
                                providers.addAll(tvProProvidersCache)
                            }

                            updateCategories()
                            if (!etSearch?.text.isNullOrEmpty()) {
                                filterProviders(etSearch?.text.toString())
                            } else {
                                filterProviders("")
                            }
                            loadingIndicator.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }
                }

                // Only stops the spinners; the cache and the loaded flag stay as they were.
                override fun onCancelled(error: DatabaseError) {
                    loadingIndicator.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                }
            }
            firebaseRef?.addValueEventListener(firebaseListener!!)
        }
    } 

    override fun onDestroy() {
        // Detaches the persistent database listener. lifecycleScope coroutines cancel themselves,
        // and the one-shot and OkHttp callbacks are not tracked.
        super.onDestroy()
        if (firebaseListener != null) {
            firebaseRef?.removeEventListener(firebaseListener!!)
        }
    }

    /**
     * On key down, Menu and Settings move focus to the top nav home button, but only while the
     * bottom navigation is visible, which is never the case in nested mode. The event is then
     * consumed; every other key takes the normal path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_MENU || event.keyCode == KeyEvent.KEYCODE_SETTINGS) {
                // Only open if Bottom Nav is visible (Check visibility)
                val bottomNav = findViewById<View>(R.id.bottom_navigation_bar)
                if (bottomNav != null && bottomNav.visibility == View.VISIBLE) {
                    findViewById<View>(R.id.top_nav_home)?.requestFocus()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // Category Adapter
    inner class CategoryAdapter(private val list: List<String>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_tab, parent, false)
            TvFocusHelper.setupItemFocus(view, 1.0f)
            return ViewHolder(view)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = list[position]
            holder.name.isSelected = (position == selectedCategoryIndex)
            // The position is captured at bind time; every change to the list is followed by a
            // full notify, which rebinds the items.
            holder.itemView.setOnClickListener { onClick(position) }
        }
        override fun getItemCount(): Int = list.size
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) { val name: TextView = view.findViewById(R.id.tv_category_name) }
    }

    /**
     * Reads the filteredProviders list it was given; each click hands the bound provider to the
     * premium gate in setupRecyclerView.
     */
    inner class ProviderAdapter(private val list: List<M3uProvider>, private val onClick: (M3uProvider) -> Unit) :
        RecyclerView.Adapter<ProviderAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_pro_provider, parent, false)
            TvFocusHelper.setupItemFocus(view, 1.0f, 6f, 6f)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.name.text = item.name
            // If the layout uses marquee ellipsizing, being selected lets long names scroll
            // without focus.
            holder.name.isSelected = true 
            // Logos are decoded at 200x200 in RGB_565, which uses half the memory of ARGB_8888. A
            // 10% thumbnail shows first, and the same icon is used as placeholder and on error.
            com.bumptech.glide.Glide.with(holder.itemView.context).load(item.logo)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .thumbnail(0.1f)
                .override(200, 200)
                .placeholder(R.drawable.omnix_icon_circle).error(R.drawable.omnix_icon_circle).into(holder.logo)
            holder.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount(): Int = list.size
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = view.findViewById(R.id.img_provider_logo)
            val name: TextView = view.findViewById(R.id.tv_provider_name)
        }
    }
}
