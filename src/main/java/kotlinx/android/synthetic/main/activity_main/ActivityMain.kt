// Stands for the views that the Kotlin Android Extensions plugin would generate for
// layout/activity_main: that plugin is no longer supported, so MainActivity's four views are
// looked up by id here.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.brimedor.aleksandrp.schoolbookslevel_4.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.recycler_view_books_main: RecyclerView get() = findViewById(R.id.recycler_view_books_main)
