/*
 * Reads the book records from the add_data_books string array and passes them to the view's
 * updateAdapter. Either all records are passed, or only those whose fourth comma-separated field
 * equals a numeric level.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.presenter

import android.util.Log

import com.brimedor.aleksandrp.schoolbookslevel_4.App
import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.view.MainActivityMVP

import kotlin.properties.Delegates

class MainActivityPresenter(_view: MainActivityMVP) {

    /**
     * Reading view before it is assigned throws; the init block assigns it during construction.
     */
    var view: MainActivityMVP by Delegates.notNull()

    init {
        view = _view
    }

    fun getAllBooks(){
        var lastBookList  = ArrayList<String>()
        var bookList = App.context.resources.getStringArray(R.array.add_data_books)
        lastBookList.addAll(bookList)
        if (view != null) view.updateAdapter(lastBookList)
    }

    // 100 means no filter; otherwise keep books whose fourth field equals the filter
    fun getAllBooks(filter: Int){
        var sortList = ArrayList<String>()
        if (filter == 100) {
            getAllBooks()
        } else {
            var bookList = App.context.resources.getStringArray(R.array.add_data_books)
            for (item in bookList){
                try {
                    // Records with fewer than four fields or a non-integer level are logged and
                    // left out; with filter 7, "Algebra, 3, a.pdf, 7" is kept.
                    var level = item.split(",")[3]
                    if (filter == level.trim().toInt()) sortList.add(item)
                } catch (e: Exception) {
                    Log.d("ERROR_PARSE","count "+item)
                }
            }
            if (view != null) view.updateAdapter(sortList)

          }
    }


}
