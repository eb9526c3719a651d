/*
 * Starts the app, waits until Picasso has put an icon into every shown row, then prints the
 * toolbar title and the book names and saves target/main.png. It then checks the names and the
 * icons against the add_data_books and icons resources, and checks that the banner, the
 * interstitial and the rewarded video all loaded during start.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardedVideoAd
import kotlinx.android.synthetic.main.activity_main.toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The start (README): prints the title and the book rows, saves target/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun start() {
        val activity = startApp()
        val icons = { rows(activity).map { it.findViewById<ImageView>(R.id.iv_small_icon).drawable as BitmapDrawable? } }
        // Icons load on Picasso's thread, so fake time moves until every row holds a bitmap.
        idleUntil { icons().all { it != null } }
        // One more second for work posted after the last icon arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println(activity.toolbar.title)
        names(activity).forEach(::println)
        screenshot(activity, "main")

        assertEquals(activity.application, App.context)
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.title)
        val books = activity.resources.getStringArray(R.array.add_data_books)
        // Each entry of add_data_books is comma-separated and its first field is the name shown in
        // the row.
        assertEquals(books.map { it.split(",")[0] }, names(activity))
        val iconIds = activity.resources.obtainTypedArray(R.array.icons)
        val expected = books.map {
            // The second field is a 1-based index into the icons array, so 1 selects the first
            // icon.
            val number = it.split(",")[1].trim().toInt()
            BitmapFactory.decodeResource(activity.resources, iconIds.getResourceId(number - 1, 0)).getPixel(0, 0)
        }
        // Only the top-left pixel of each icon is compared with the decoded resource.
        assertEquals(expected, icons().map { it!!.bitmap.getPixel(0, 0) })
        assertTrue(activity.findViewById<AdView>(R.id.adView).isLoaded)
        assertTrue(field<InterstitialAd>(activity, "mInterstitialAd").isLoaded)
        assertTrue(field<RewardedVideoAd>(activity, "mRewardedVideoAd").isLoaded)
    }
}
