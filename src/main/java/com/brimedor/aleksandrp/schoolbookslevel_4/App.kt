/*
 * Stores the application context in a companion field at process start, for code that has no
 * context of its own.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4

import android.app.Application
import android.content.Context

class App : Application() {

    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()

        context = applicationContext
    }
}
