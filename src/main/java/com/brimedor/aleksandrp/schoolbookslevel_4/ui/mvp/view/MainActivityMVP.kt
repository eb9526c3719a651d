/*
 * View contract whose implementer receives a list of book strings and refreshes its adapter with
 * them.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.ui.mvp.view

import java.util.ArrayList

interface MainActivityMVP {
    fun updateAdapter(books: ArrayList<String>)
}
