/*
 * Fetches a book PDF from its link and opens it, either in an installed viewer or in PdfActivity.
 * downloadAndOpenPDF derives a file name from the link's id and opens an existing copy at once.
 * Otherwise it asks the user, and the Yes button passes the link, file name and target file to the
 * activity's showVideoAd. doDownload queues a DownloadManager request into the app's external
 * downloads folder. When a completion broadcast reports success, it calls openPDF on that same
 * file, and openPDF picks the viewer through isPDFSupported.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4.utils

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider

import com.brimedor.aleksandrp.schoolbookslevel_4.R
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.MainActivity
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.PdfActivity

import java.io.File

class PDFTools {
    companion object {
        private val GOOGLE_DRIVE_PDF_READER_PREFIX = "http://drive.google.com/viewer?url="
        private var PDF_MIME_TYPE = "application/pdf"
        private val HTML_MIME_TYPE = "text/html"

        fun showPDFUrl(context: MainActivity, pdfUrl: String) {
            downloadAndOpenPDF(context, pdfUrl)
        }

        /**
         * Опция скачать или отменить.
         */
        fun downloadAndOpenPDF(context: MainActivity, pdfUrl: String) {
            // Имя файла берётся из id в ссылке
            val filename = pdfUrl.split("id=")[1]
            // The link must contain "id=", or indexing [1] throws. For STATIC_PARAMS.API_BASE_URL
            // plus "abc", the split yields "abc", so each book id maps to one file in the app's
            // downloads folder.
            val tempFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename)

            // Если такой файл уже скачан
            if (tempFile.exists()) {
                // An earlier finished download is reused without a prompt or a network request.
                openPDF(context, tempFile)
                return
            }

            // Создаём запрос на то, что мы хотим стянуть книгу
            val builder = AlertDialog.Builder(context)


            builder.setTitle("Скачать книгу")
            builder.setMessage("Для скачивания книги, просмотреть рекламу?")
            builder.setPositiveButton("Да") { dialog, _ ->
                context.showVideoAd(pdfUrl, filename, tempFile)
            }
            builder.setNegativeButton("Нет") { dialog, _ ->
            }
            builder.setCancelable(true)
            builder.setOnCancelListener {
            }

            builder.show()
        }

        /**
         * Скачивание файла
         */
        fun doDownload(context: MainActivity, pdfUrl: String, filename: String, tempFile: File){
            // Запускаем диалоговое окно, мол идёт скачивание

            val dialog = ProgressDialog.show(context, context.getString(R.string.download), context.getString(R.string.waight), true)

            // запускаем запрос
            val request = DownloadManager.Request(Uri.parse(pdfUrl))
            // The download lands exactly where tempFile points, so openPDF and later existence
            // checks find it.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)

            // Добавляем запрос в очередь
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Регистрируем receiver, он слушает ждёт ответа и обрабатывает его
            context.registerReceiver(object : BroadcastReceiver() {
                // Runs for any completed-download broadcast, then reads the status of the id the
                // broadcast carries.
                override fun onReceive(context: Context, intent: Intent) {
                    // The dialog is dismissed only below, so once it is gone a broadcast was
                    // already handled and later ones are ignored.
                    if (!dialog.isShowing) {
                        return
                    }
                    // Unregistering first means each receiver handles at most one completion.
                    context.unregisterReceiver(this)

                    dialog.dismiss()

                    // Falls back to -1 when the broadcast carries no id.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    val query = DownloadManager.Query().setFilterById(downloadId)

                    val cursor = manager.query(query)

                    if (cursor.moveToFirst()) {
                        // Only a successful status opens the file; a failed download just closes
                        // the dialog and shows nothing.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            openPDF(context, tempFile)
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close()

                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

            // The download is queued only after the receiver is registered, so a quick completion
            // broadcast cannot be missed.
            manager.enqueue(request)
        }

        /**
         * Открывает PDF в приложении телефона или в PdfActivity
         */
        fun openPDF(context: Context, localUri: File) {
            // Callers must pass a MainActivity, since any other Context throws ClassCastException
            // here; the cast also lets showFullAd be called.
            context as MainActivity
            context.showFullAd()

            // Если нельзя открыть из телефона, я открываю через PdfActivity
            if (!isPDFSupported(context)) {
                val intent = Intent(context, PdfActivity::class.java)
                // The file path travels as an extra keyed by STATIC_PARAMS.PATH_FILE.
                intent.putExtra(STATIC_PARAMS.PATH_FILE, localUri.path)

                context.startActivity(intent)

            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Если версия меньше 7, то билдим ссылку на локальный файл
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    intent.setDataAndType(Uri.fromFile(localUri), "application/pdf")
                else {// Если версия 7 или выше то используем FileProvider
                    intent.setDataAndType(
                            FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", localUri),
                            "application/pdf"
                    )
                    // Without this grant the external viewer could not read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
            }

        }

        /**
         * Можно ли открыть PDF с телефона
         */
        fun isPDFSupported(context: Context) : Boolean {
            val intent = Intent(Intent.ACTION_VIEW)
            // test.pdf need not exist, because queryIntentActivities only matches the URI scheme
            // and MIME type against intent filters.
            intent.setDataAndType(Uri.fromFile(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf")), PDF_MIME_TYPE)
            // True when at least one activity can handle the probe intent.
            return context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
        }

    }
}
