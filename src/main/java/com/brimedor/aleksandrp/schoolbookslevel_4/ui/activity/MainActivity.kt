/*
 * Shows a list of books, a navigation drawer that picks a level filter or shares the app, and ads
 * that gate PDF downloads. onCreate builds the presenter first, then the drawer and list, then
 * asks the presenter for books, which come back through updateAdapter. showVideoAd stores the
 * download details in fields, so the rewarded-video listener can start the download later in
 * onRewarded. Storage permission is checked on each onStart, and a denial offers a shortcut to the
 * app settings.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.brimedor.aleksandrp.schoolbookslevel_4.ads.Ads
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.adapter.RecyclerAdapter
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.presenter.MainActivityPresenter
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.view.MainActivityMVP
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.PDFTools
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.STATIC_PARAMS
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.ArrayList
import java.util.Locale
import kotlin.properties.Delegates

class MainActivity : AppCompatActivity(), MainActivityMVP, NavigationView.OnNavigationItemSelectedListener {
    private var mInterstitialAd: InterstitialAd? = null
    private var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * tempFile, pdfUrl and filename hold the pending download between showVideoAd and the
     * onRewarded callback.
     */
    private var tempFile: File? = null
    /**
     * Delegates.notNull makes a read before onCreate assigns the presenter throw
     * IllegalStateException.
     */
    var presenter: MainActivityPresenter by Delegates.notNull()
    /**
     * Assigned in initRecyclerView, which onCreate calls before any list update can arrive.
     */
    private var sRecyclerViewAdapter: RecyclerAdapter by Delegates.notNull()
    private var pdfUrl = ""
    private var filename = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        // The presenter must exist before initRecyclerView, which passes it to the adapter, and
        // before getAllBooks.
        presenter = MainActivityPresenter(this)

        initDrawerLayout()
        initRecyclerView()
        presenter.getAllBooks()

        Ads.showBanner(this)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.setAdUnitId(getString(R.string.big_banner_id))
        // After each close, a new interstitial is requested so a later showFullAd can find a
        // loaded ad.
        mInterstitialAd!!.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                Ads.requestNewInterstitial(mInterstitialAd, this@MainActivity)
            }
        })
        // This is the first load. Until it finishes, showFullAd does nothing because isLoaded is
        // false.
        Ads.requestNewInterstitial(mInterstitialAd, this)



        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.setRewardedVideoAdListener(object : RewardedVideoAdListener{
            override fun onRewarded(reward: RewardItem) {
                Log.d("VIDEO_", "onRewarded! currency: " + reward.type + " amount: " + reward.amount)
                // Uses the values stored by the last showVideoAd call. If the video is closed
                // before the reward, no download starts.
                if(pdfUrl != null && filename != null && tempFile != null){
                    PDFTools.doDownload(this@MainActivity, pdfUrl, filename, tempFile!!)
                }
            }

            override fun onRewardedVideoAdLeftApplication() {
                Log.d("VIDEO_", "onRewardedVideoAdLeftApplication")
            }

            // Reloads after every close. Otherwise isLoaded stays false and every later download
            // takes the interstitial path in showVideoAd.
            override fun onRewardedVideoAdClosed() {
                Log.d("VIDEO_", "onRewardedVideoAdClosed")
                loadRewardedVideoAd()
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                Log.d("VIDEO_", "onRewardedVideoAdFailedToLoad  " + errorCode)
                // Only an internal error is retried. After any other error code no video is
                // loaded, so showVideoAd falls back to the interstitial and downloads at once.
                if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR){
                    loadRewardedVideoAd()
                }
            }

            override fun onRewardedVideoAdLoaded() {
                Log.d("VIDEO_", "onRewardedVideoAdLoaded")
            }

            override fun onRewardedVideoAdOpened() {
                Log.d("VIDEO_", "onRewardedVideoAdOpened")
            }

            override fun onRewardedVideoStarted() {
                Log.d("VIDEO_", "onRewardedVideoStarted")
            }

            override fun onRewardedVideoCompleted() {
                Log.d("VIDEO_", "onRewardedVideoCompleted")
            }

        })
        loadRewardedVideoAd()
    }

    fun loadRewardedVideoAd() {
        // Hashed device id; computed but not passed to the request
        val aId = Ads.md5(Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)).toUpperCase(Locale.ENGLISH)
        val adRequest = AdRequest.Builder().build()
        // The outcome of the load is reported to the listener set in onCreate.
        mRewardedVideoAd!!.loadAd(getString(R.string.video_id), adRequest)
    }


    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, so coming back from the settings screen
        // checks the permission again.
        checkPermissins()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STATIC_PARAMS.REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty result array comes from an interrupted request and is treated as a denial.
            if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showNoStoragePermissionSnackbar()
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Share only closes the drawer and leaves the current filter and list unchanged.
        if (id == R.id.nav_share) {
            makeShare()
        } else {

            // Each drawer item sets the shared filter before reloading. For example, level_7 sets
            // itemSect to 7 and then calls getAllBooks(7), while level_all uses 100. An id outside
            // this chain keeps the previous itemSect and reloads with it.
            if (id == R.id.level_all) {
                STATIC_PARAMS.itemSect = 100
            } else if (id == R.id.level_1) {
                STATIC_PARAMS.itemSect = 1
            } else if (id == R.id.level_2) {
                STATIC_PARAMS.itemSect = 2
            } else if (id == R.id.level_3) {
                STATIC_PARAMS.itemSect = 3
            } else if (id == R.id.level_4) {
                STATIC_PARAMS.itemSect = 4
            } else if (id == R.id.level_5) {
                STATIC_PARAMS.itemSect = 5
            } else if (id == R.id.level_6) {
                STATIC_PARAMS.itemSect = 6
            } else if (id == R.id.level_7) {
                STATIC_PARAMS.itemSect = 7
            } else if (id == R.id.level_8) {
                STATIC_PARAMS.itemSect = 8
            } else if (id == R.id.level_9) {
                STATIC_PARAMS.itemSect = 9
            } else if (id == R.id.level_10) {
                STATIC_PARAMS.itemSect = 10
            } else if (id == R.id.level_11) {
                STATIC_PARAMS.itemSect = 11
            } else if (id == R.id.level_12) {
                STATIC_PARAMS.itemSect = 12
            } else if (id == R.id.level_13) {
                STATIC_PARAMS.itemSect = 13
            } else if (id == R.id.level_14) {
                STATIC_PARAMS.itemSect = 14
            } else if (id == R.id.level_15) {
                STATIC_PARAMS.itemSect = 15
            } else if (id == R.id.level_16) {
                STATIC_PARAMS.itemSect = 16
            } else if (id == R.id.level_17) {
                STATIC_PARAMS.itemSect = 17
            } else if (id == R.id.level_18) {
                STATIC_PARAMS.itemSect = 18
            }

            // The filter is kept in STATIC_PARAMS, so it outlives this call.
            presenter.getAllBooks(STATIC_PARAMS.itemSect)
        }

        // The drawer closes and true is returned for every item, which marks the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun initRecyclerView() {
        val manager = LinearLayoutManager(applicationContext)
        recycler_view_books_main.layoutManager = manager
        // Fixed size tells RecyclerView that changes to the list do not change the view's own
        // size.
        recycler_view_books_main.setHasFixedSize(true)

        sRecyclerViewAdapter = RecyclerAdapter(this, presenter)
        recycler_view_books_main.adapter = sRecyclerViewAdapter
    }

    private fun initDrawerLayout() {
        // The toggle links the toolbar's drawer icon to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
    }


    /**
     * Returns false at the first missing permission, after starting the request. Below API 23 it
     * returns true without checking, because permissions are granted at install there.
     */
    fun checkPermissins(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (s in permissions) {
                val res = checkCallingOrSelfPermission(s)
                if (res != PackageManager.PERMISSION_GRANTED) {
                    requestPerms()
                    return false
                }
            }
        }
        return true
    }

    /**
     * This initializer runs during construction, so the array is set before onStart uses it, even
     * though it is declared later in the file.
     */
    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun requestPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The user's answer arrives in onRequestPermissionsResult with this same request code.
            requestPermissions(permissions, STATIC_PARAMS.REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    fun showNoStoragePermissionSnackbar() {
        // The Snackbar is anchored to the toolbar, and its action opens the app settings screen.
        Snackbar.make(toolbar, R.string.confirm_permission, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings) {
                    openApplicationSettings()
                }
                .show()
    }

    fun openApplicationSettings() {
        val appSettingsIntent = Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName))
        // When the user returns, onStart calls checkPermissins again.
        startActivityForResult(appSettingsIntent, STATIC_PARAMS.REQUEST_WRITE_EXTERNAL_STORAGE)
    }


    private fun makeShare() {
        val likeIt = getString(R.string.app_name)
        val appLike = getString(R.string.like_app_for_schools)
        val practicableApps = getString(R.string.app_name)
        val appStoreApps = getString(R.string.app_store)
        val context = applicationContext
        val appId = context.packageName
        val i = Intent(Intent.ACTION_SEND)
        i.type = "message/rfc822"
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        // The shared text is made of string resources plus a Play Store address built from the
        // package name.
        i.putExtra(Intent.EXTRA_TEXT,
                likeIt
                        + " "
                        + appLike
                        + "\n\b"
                        + practicableApps
                        + "\n"
                        + appStoreApps
                        + "\nhttps://play.google.com/store/apps/details?id="
                        + appId + "\n")

        // The chooser lists every app that handles ACTION_SEND with this type.
        startActivity(Intent.createChooser(i, getString(R.string.send_email_)))

    }

    /**
     * The view side of MainActivityMVP, through which a new book list reaches the adapter.
     */
    override fun updateAdapter(books: ArrayList<String>) {
        if (sRecyclerViewAdapter != null) {
            sRecyclerViewAdapter.updateList(books)
        }
    }

    fun showFullAd() {
        // If no interstitial is loaded, nothing is shown and the call is not queued.
        if (mInterstitialAd!!.isLoaded) {
            mInterstitialAd!!.show()
        }
    }

    /**
     * With a loaded rewarded video, the download waits for onRewarded. Without one, an
     * interstitial is shown if loaded and the download starts immediately.
     */
    fun showVideoAd(pdfUrl: String, filename: String, tempFile: File){
        this.pdfUrl = pdfUrl
        this.filename = filename
        this.tempFile = tempFile

        if(mRewardedVideoAd!!.isLoaded){
            mRewardedVideoAd!!.show()
        } else {
            showFullAd()
            PDFTools.doDownload(this, pdfUrl, filename, tempFile)
        }
    }

}
