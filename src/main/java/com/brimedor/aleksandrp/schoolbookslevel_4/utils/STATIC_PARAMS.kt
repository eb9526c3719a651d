/*
 * Process-wide shared values: mutable page and section state, a download link prefix, a request
 * code and an intent extra key.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.utils

object STATIC_PARAMS {
    public var pageNumber: Int = 0
    val API_BASE_URL: String = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id="
    var itemSect : Int = 100
    val REQUEST_WRITE_EXTERNAL_STORAGE = 273
    var DEF_NUMBER_PAGE = 1
    var PATH_FILE = "path"
}
