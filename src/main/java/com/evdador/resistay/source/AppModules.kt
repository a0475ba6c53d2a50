/*
 * Defines the Koin dependency graph. One shared OkHttpClient feeds one Retrofit WebService for the
 * server base URL, and a new MapRepository is built from that service each time one is requested.
 * MapViewModel resolves its constructor argument by type.
 */
package com.evdador.resistay.source

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

val appModule = module {

    viewModel { MapViewModel(get()) }

    single { createOkHttpClient() }

    single { createWebService<WebService>(get(), Properties.SERVER_URLpr) }

    factory { MapRepository(get()) }
}

fun AppModules() = listOf(appModule)

fun createOkHttpClient(): OkHttpClient {
    val httpLoggingInterceptor = HttpLoggingInterceptor()

    httpLoggingInterceptor
        .apply {
            // BODY level logs the full headers and bodies of every request and response.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        }

    return OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(httpLoggingInterceptor)
        .build()
}

/**
 * Because T is reified, the caller can name the API interface as a type argument, and Retrofit
 * builds a proxy implementation of it.
 */
inline fun <reified T> createWebService(okHttpClient: OkHttpClient, url: String): T {
    val retrofit = Retrofit.Builder()
        .baseUrl(url)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build()
    return retrofit.create(T::class.java)
}
