/*
 * Shared helpers for the Robolectric tests: start the app through its manifest launch intent, run
 * pending main-looper work, wait on a condition while fake time moves, read the shown book rows
 * and their names, read private fields by reflection and save a screenshot of an activity.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.MainActivity
import com.squareup.picasso.PicassoProvider
import kotlinx.android.synthetic.main.activity_main.recycler_view_books_main
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Starts the launcher activity of the manifest as Android would. Robolectric creates no manifest
 * provider, so Picasso's is created here first: the host's part, nothing more.
 */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val app = RuntimeEnvironment.getApplication()
    // The launcher entry of the manifest; !! fails the test if there is none.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, intent).setup().get()
    idle()
    // Tests rely on the launcher being MainActivity; another launcher fails this cast.
    return activity as MainActivity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the clock too: Picasso's dispatcher thread waits on it between batches. */
fun idleUntil(done: () -> Boolean) {
    // At most 200 rounds of 50 ms fake time and 10 ms real sleep, so 10 s of clock and about 2 s
    // of wall time; on timeout it returns quietly and the caller's asserts report the failure.
    for (i in 1..200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        // Real time for Picasso's background thread to finish work the fake clock released.
        Thread.sleep(10)
    }
}

/**
 * Only the rows currently laid out as children, not every adapter item.
 */
fun rows(activity: MainActivity): List<View> =
    (0 until activity.recycler_view_books_main.childCount).map { activity.recycler_view_books_main.getChildAt(it) }

fun names(activity: MainActivity) = rows(activity).map { it.findViewById<TextView>(R.id.tve_name).text.toString() }

/**
 * The field's type is not checked here; a wrong T fails where the value is used.
 */
fun <T> field(owner: Any, name: String): T = ReflectionHelpers.getField(owner, name)

fun screenshot(activity: Activity, name: String) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Written relative to the working directory; the target directory must already exist.
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
