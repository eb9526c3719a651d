/*
 * Tests MainActivity's own behaviour: filtering the book list from the drawer menu, sharing the
 * app, closing the drawer on back, the snackbar after a storage permission is refused, reloading
 * ads after they are used or fail, the network check of RecyclerAdapter and the saved icon
 * setting. Drawer tests open the drawer without animation, call the item handler directly and then
 * step the close animation by hand. MobileAds.failLoads is global and reset after each test.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.view.GravityCompat
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.MainActivity
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.adapter.RecyclerAdapter
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.SettingsApp
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import kotlinx.android.synthetic.main.activity_main.drawer_layout
import kotlinx.android.synthetic.main.activity_main.nav_view
import kotlinx.android.synthetic.main.activity_main.recycler_view_books_main
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun reset() {
        // Keeps a failing-loads setting from leaking into later tests.
        MobileAds.failLoads = false
    }

    /** Each drawn frame calls computeScroll, which moves the drawer; Robolectric draws none. */
    private fun closeDrawer(activity: MainActivity) = idleUntil {
        // One step of the drawer's close animation; idleUntil moves the clock between steps until
        // the drawer reports closed.
        activity.drawer_layout.computeScroll()
        !activity.drawer_layout.isDrawerOpen(GravityCompat.START)
    }

    private fun select(activity: MainActivity, id: Int) {
        // Opened without animation so the handler runs with the drawer open, as after a real menu
        // tap.
        activity.drawer_layout.openDrawer(GravityCompat.START, false)
        // Calls the handler a menu tap would reach.
        activity.onNavigationItemSelected(activity.nav_view.menu.findItem(id))
        closeDrawer(activity)
    }

    @Test
    fun filterByLevel() {
        val activity = startApp()
        select(activity, R.id.level_1)
        // Level 1 keeps two books and level 18 none; level_all brings back all five rows,
        // "Словарь" last.
        assertEquals(listOf("Математика", "Русский язык"), names(activity))
        assertFalse(activity.drawer_layout.isDrawerOpen(GravityCompat.START))
        select(activity, R.id.level_18)
        assertEquals(emptyList<String>(), names(activity))
        select(activity, R.id.level_all)
        assertEquals(5, names(activity).size)
        assertEquals("Словарь", names(activity)[4])
    }

    @Test
    fun shareTheApp() {
        val activity = startApp()
        select(activity, R.id.nav_share)
        // The chooser intent wraps the ACTION_SEND intent checked below.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.send_email_), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text holds a store link ending in this package's details?id and a line break.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=" + activity.packageName + "\n"))
    }

    @Test
    fun backClosesTheDrawerFirst() {
        val activity = startApp()
        activity.drawer_layout.openDrawer(GravityCompat.START, false)
        // With the drawer open, back closes it and the activity keeps running.
        activity.onBackPressed()
        closeDrawer(activity)
        assertFalse(activity.drawer_layout.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedStorageShowsSettingsSnackbar() {
        val activity = startApp()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // A denial and an empty result array, as when the request is cancelled, must both show the
        // snackbar, so each runs the same checks.
        for (results in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            idle()
            // The snackbar's action opens this app's details screen in system settings through
            // startActivityForResult.
            activity.findViewById<android.view.View>(R.id.snackbar_action).performClick()
            val settings = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            assertEquals("package:" + activity.packageName, settings.dataString)
        }
    }

    @Test
    fun closedAdsLoadTheNext() {
        val activity = startApp()
        val interstitial = field<InterstitialAd>(activity, "mInterstitialAd")
        // Showing the interstitial uses it up; it reports loaded again only if closing it triggers
        // a new load.
        activity.showFullAd()
        assertTrue(interstitial.isLoaded)
        val video = field<RewardedVideoAd>(activity, "mRewardedVideoAd")
        // The same for the rewarded video: after it closes a new one must be loaded.
        video.show()
        assertTrue(video.isLoaded)
    }

    @Test
    fun onlyAnInternalErrorLoadsTheVideoAgain() {
        // Loads fail only during start, so nothing is loaded; later loads succeed and show whether
        // a reload happened.
        MobileAds.failLoads = true
        val activity = startApp()
        MobileAds.failLoads = false
        val video = field<RewardedVideoAd>(activity, "mRewardedVideoAd")
        val listener = field<RewardedVideoAdListener>(video, "listener")
        // A no-fill error must not request the video again, while an internal error must.
        listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        assertFalse(video.isLoaded)
        listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR)
        assertTrue(video.isLoaded)
    }

    @Test
    fun networkOnline() {
        val activity = startApp()
        val adapter = activity.recycler_view_books_main.adapter as RecyclerAdapter
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Builds a NetworkInfo whose detailed state matches the given state, for one connection
        // type.
        fun network(type: Int, state: NetworkInfo.State) = connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name), type, 0, true, state))
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED)
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)
        // Wifi connected counts as online even with mobile disconnected; with both down the
        // adapter reports offline.
        assertTrue(adapter.isNetworkOnline())
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED)
        assertFalse(adapter.isNetworkOnline())
    }

    @Test
    fun iconInHomeIsKept() {
        // Starts false on fresh preferences; setting it must store true under KEY_ICON_IN_HOME in
        // the default shared preferences.
        assertFalse(SettingsApp.Instance.isIconInHome)
        SettingsApp.Instance.isIconInHome = true
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.context).getBoolean("KEY_ICON_IN_HOME", false))
    }
}
