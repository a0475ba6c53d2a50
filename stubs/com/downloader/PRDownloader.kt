// Stand-in for the PRDownloader library (com.downloader), which no registry here serves. Only the
// members the app calls: it really downloads, over OkHttp, into the given folder and file name, and
// reports progress, completion and errors on the main thread. Nothing in the app pauses, resumes or
// cancels a download, so those listeners are taken and never called.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object PRDownloader {
    private lateinit var client: OkHttpClient
    private val executor = Executors.newCachedThreadPool()
    private val statuses = ConcurrentHashMap<Int, Status>()

    @JvmStatic
    fun initialize(context: Context, config: PRDownloaderConfig) {
        // The config is dropped and a plain OkHttpClient is built, so settings such as read and
        // connect timeouts or the user agent have no effect, while the library applies them.
        client = OkHttpClient()
    }

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    @JvmStatic
    fun getStatus(downloadId: Int): Status = statuses[downloadId] ?: Status.UNKNOWN

    internal fun start(request: DownloadRequest, listener: OnDownloadListener): Int {
        val id = (request.url + File.separator + request.dirPath + File.separator + request.fileName).hashCode()
        val main = Handler(Looper.getMainLooper())
        statuses[id] = Status.RUNNING
        executor.execute {
            main.post { request.startOrResumeListener?.onStartOrResume() }
            try {
                client.newCall(Request.Builder().url(request.url).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        statuses[id] = Status.FAILED
                        main.post { listener.onError(Error(isServerError = true, isConnectionError = false)) }
                        return@execute
                    }
                    val file = File(request.dirPath, request.fileName)
                    file.parentFile?.mkdirs()
                    val total = body.contentLength()
                    var current = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                current += read
                                val progress = Progress(current, total)
                                main.post { request.progressListener?.onProgress(progress) }
                            }
                        }
                    }
                    statuses[id] = Status.COMPLETED
                    main.post { listener.onDownloadComplete() }
                }
            } catch (e: IOException) {
                statuses[id] = Status.FAILED
                main.post { listener.onError(Error(isServerError = false, isConnectionError = true)) }
            }
        }
        return id
    }
}

class PRDownloaderConfig {
    class Builder {
        // Download state is not kept across restarts here, so the setting changes nothing.
        fun setDatabaseEnabled(databaseEnabled: Boolean) = this

        fun build() = PRDownloaderConfig()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest(val url: String, val dirPath: String, val fileName: String) {
    internal var startOrResumeListener: OnStartOrResumeListener? = null
    internal var progressListener: OnProgressListener? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { startOrResumeListener = listener }

    fun setOnPauseListener(listener: OnPauseListener) = this

    fun setOnCancelListener(listener: OnCancelListener) = this

    fun setOnProgressListener(listener: OnProgressListener) = apply { progressListener = listener }

    fun start(listener: OnDownloadListener): Int = PRDownloader.start(this, listener)
}

enum class Status { RUNNING, PAUSED, COMPLETED, FAILED, UNKNOWN }

class Progress(val currentBytes: Long, val totalBytes: Long)

/**
 * Only the two flags are kept. The library's Error also carries the server error message, the
 * response code and the header fields, which this stub never fills.
 */
class Error(val isServerError: Boolean, val isConnectionError: Boolean)

interface OnStartOrResumeListener {
    fun onStartOrResume()
}

interface OnPauseListener {
    fun onPause()
}

interface OnCancelListener {
    fun onCancel()
}

interface OnProgressListener {
    fun onProgress(progress: Progress)
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}
