/*
 * Gives the app's ad helpers: the banner with id adView in the given activity gets a fresh
 * AdRequest, an interstitial, when there is one, is asked to load again, and md5 turns a string
 * into a lowercase hex digest.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ads

import android.app.Activity
import android.content.Context
import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import java.security.MessageDigest

object Ads {

    fun showBanner(activity: Activity) {
        val adView = activity.findViewById<AdView>(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun requestNewInterstitial(ad: InterstitialAd?, context: Context) {
        ad?.loadAd(AdRequest.Builder().build())
    }

    /**
     * Hex MD5 of the text; a null text (no ANDROID_ID) is hashed as empty.
     */
    fun md5(text: String?): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.orEmpty().toByteArray())
        // Each digest byte becomes two lowercase hex digits with a leading zero kept, so 0x0a
        // gives "0a" and the 16-byte MD5 always yields 32 characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
