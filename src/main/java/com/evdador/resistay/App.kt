/*
 * Sets up process-wide services when the application starts: the download library with its
 * database enabled, the preference store, and Koin dependency injection with the modules from
 * AppModules, so later code can resolve them.
 */
package com.evdador.resistay

import android.app.Application
import android.util.Log
import com.evdador.resistay.source.AppModules
import com.chibatching.kotpref.Kotpref
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        Log.i("Onaction", "onCreate")

        val config = PRDownloaderConfig.newBuilder()
            .setDatabaseEnabled(true)
            .build()
        PRDownloader.initialize(this, config)

        // SharePreference reads throw until Kotpref has the application context.
        Kotpref.init(this)

        startKoin {

            androidLogger()


            // Binding the application context lets module definitions resolve a Context.
            androidContext(this@App)

            modules(AppModules())
        }
    }
}
