/*
 * Shows book records, each a comma-separated string, as cards with a name and an icon, and opens
 * the book's PDF on tap. updateList replaces the adapter's own copy of the records and redraws.
 * onBindViewHolder then splits each record, resolves its icon through getResourceIcon and prefixes
 * the link with STATIC_PARAMS.API_BASE_URL. A tap opens the PDF only if the activity's permission
 * check passes. isNetworkOnline is a separate connectivity helper.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ui.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.res.TypedArray
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.brimedor.aleksandrp.schoolbookslevel_4.App
import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.MainActivity
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.presenter.MainActivityPresenter
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.PDFTools
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.STATIC_PARAMS
import com.squareup.picasso.Picasso

class RecyclerAdapter(var activity: MainActivity,var presenter: MainActivityPresenter)
    : RecyclerView.Adapter<RecyclerAdapter.BookViewHolder>() {

    private lateinit var listItems: ArrayList<String>
    private var ad: AlertDialog.Builder? = null
    private lateinit var context: Context

    init {
        listItems = ArrayList()
        context = App.context
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's reference,
     * then rebinds every row.
     */
    fun updateList(mAll: ArrayList<String>) {
        listItems.clear()
        listItems.addAll(mAll)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerAdapter.BookViewHolder {
        return BookViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false))
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        // item format: "name, iconNumber, relativeUrl[, filter]"
        val arr = listItems[position].split(",")
        // Each record needs at least three fields, or the indexing here throws during the bind.
        val mName = arr[0].trim()
        val icon = getResourceIcon(arr[1].trim())
        val url: String = STATIC_PARAMS.API_BASE_URL+arr[2].trim()
        holder.mTvName.text = mName
        if (icon!=0) {
            try {
                try {
                    // Any Exception or Error from loading is printed, and the icon view keeps
                    // whatever it showed before.
                    Picasso.get().load(icon).fit().into(holder.mSmallIcon)
                } catch (e: Exception) { e.printStackTrace() }
            } catch (e: Error) { e.printStackTrace() }
        }


        // A new listener replaces the previous one on each bind, so the captured url matches the
        // row's current record.
        holder.mainView.setOnClickListener {
            if (activity.checkPermissins())
                PDFTools.showPDFUrl(activity,url)

        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun getItemCount() = listItems.size

    inner class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mainView: CardView = itemView.findViewById(R.id.cv_item)
        internal var mTvName: TextView   = itemView.findViewById(R.id.tve_name)
        internal var mSmallIcon: ImageView = itemView.findViewById(R.id.iv_small_icon)
    }


    /**
     * Tries mobile first and Wi-Fi only when mobile is not connected; any exception from the
     * connectivity service yields false.
     */
    fun isNetworkOnline(): Boolean {
        var status = false
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var netInfo: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            if (netInfo != null && netInfo.state == NetworkInfo.State.CONNECTED) {
                status = true
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (netInfo != null && netInfo.state == NetworkInfo.State.CONNECTED)
                    status = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return status
    }

    private fun getResourceIcon(number: String):Int{
        // This parse sits outside the try, so a non-numeric icon field throws out of the bind.
        var count = number.toInt()
        var resource: TypedArray = App.context.resources.obtainTypedArray(R.array.icons)
        var drw = R.mipmap.ic_launcher
        try {
            // The field is 1-based, so "1" reads index 0 of the icons array; a missing entry or a
            // failed lookup leaves the launcher icon.
            drw = resource.getResourceId((count-1),R.mipmap.ic_launcher)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Frees the TypedArray once it has been read, as it must be recycled after use.
        resource.recycle()

        return drw
    }


}
