/*
 * Opens the file named in the intent as a PdfRenderer in onCreate and keeps it for the activity's
 * life. The RecyclerView adapter reads the page count from it and opens one page at a time while
 * binding a row. The renderer must exist before the adapter is attached, and it is closed in
 * onDestroy.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView

import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.STATIC_PARAMS

import java.io.File
import kotlin.properties.Delegates

/**
 * Shows the pages of the PDF at the path in STATIC_PARAMS.PATH_FILE, one under another; each
 * page is rendered when it comes into view.
 */
class PdfActivity : AppCompatActivity() {
    /**
     * Delegates.notNull throws IllegalStateException if read before onCreate assigns it.
     */
    private var renderer: PdfRenderer by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        val file = File(intent.getStringExtra(STATIC_PARAMS.PATH_FILE))
        renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))

        val pages = findViewById<RecyclerView>(R.id.rv_pages)
        pages.layoutManager = LinearLayoutManager(this)
        pages.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = renderer.pageCount

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = ImageView(parent.context)
                view.adjustViewBounds = true
                val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Gap between pages in raw pixels, not scaled by screen density.
                params.bottomMargin = 8
                view.layoutParams = params
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // use closes the page after drawing; PdfRenderer allows only one open page, so a
                // page left open would make the next bind's openPage throw.
                renderer.openPage(position).use { page ->
                    val width = resources.displayMetrics.widthPixels
                    // Full screen width with the page's aspect ratio kept: a 612x792 page on a
                    // 1080-pixel screen gives 1080 * 792 / 612 = 1397. Multiplying before dividing
                    // keeps integer division from truncating the ratio.
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // A new ARGB_8888 bitmap is transparent, and render only draws the page
                    // content, so white is filled in first as the paper.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    (holder.itemView as ImageView).setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onDestroy() {
        // Releases the renderer before the activity goes away.
        renderer.close()
        super.onDestroy()
    }
}
