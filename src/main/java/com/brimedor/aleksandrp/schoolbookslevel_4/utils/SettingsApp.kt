/*
 * Wraps the app's default SharedPreferences behind one shared Instance that exposes a single
 * boolean setting. The companion builds Instance eagerly, so App.context must already be set when
 * SettingsApp is first used. The init block then fills both notNull delegates.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.brimedor.aleksandrp.schoolbookslevel_4.App

import java.util.Locale

import kotlin.properties.Delegates

class SettingsApp {
    /**
     * Reading this before it is assigned throws IllegalStateException; init assigns it during
     * construction.
     */
    var sPref: SharedPreferences by Delegates.notNull()
    var editor: SharedPreferences.Editor by Delegates.notNull()

    private val KEY_ICON_IN_HOME = "KEY_ICON_IN_HOME"

    init {
        this.sPref = PreferenceManager.getDefaultSharedPreferences(App.context)
        this.editor = sPref.edit()
    }

    private var DEF_EMPTY_BOOLEAN = false // значение по-умолчанию, boolean
    private val DEF_EMPTY_STRING = ""
    private val DEF_LANGUAGE = Locale.ENGLISH.language

    private val DEF_NOT_EMPTY_BOOLEAN = true
    private val DEF_INT_EMPTY = 1

    companion object {

        val Instance: SettingsApp = SettingsApp()
        private val TAG = SettingsApp::class.java.simpleName
    }

    var isIconInHome: Boolean
        get() {
            Log.d(TAG, "getProfileBLE")
            // Returns false until the key has been stored once.
            return sPref.getBoolean(KEY_ICON_IN_HOME, DEF_EMPTY_BOOLEAN)
        }
        set(value) {
            Log.d(TAG, "setIconInHome $value")
            // commit writes synchronously, so the value is persisted before the setter returns.
            editor.putBoolean(KEY_ICON_IN_HOME, value).commit() // если данные несущественные, то .apply() быстрее
        }
}
