/*
 * Turns each incoming Firebase Cloud Messaging data message into a system notification and keeps a
 * stored count of received messages. onMessageReceived increments that count, then passes the
 * payload's body and link fields to raiseNotificationWithIDPlace. That method builds the channel,
 * the text, an optional downloaded image and a tap intent to MainActivity. The companion's
 * isReceviceNotification flag decides whether the notification is posted or every notification is
 * cancelled, and onDeletedMessages clears them and resets the count.
 */
package com.evdador.resistay.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evdador.resistay.MainActivity
import com.evdador.resistay.R
import com.evdador.resistay.utils.SharePreference
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.ExecutionException

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The count lives in SharePreference, and numberBage reads it back.
        SharePreference.notificaionNum+=1
        Log.d(TAG, "FCM Data Message: " + numberBage)
        // A missing body or link key gives null, and a null link fails the URL check, so no image
        // is loaded.
        raiseNotificationWithIDPlace(
            applicationContext,
            remoteMessage.data["body"],
            remoteMessage.data["link"]
        )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    companion object {
        /**
         * This is set only when a notification is posted and stays null until then, so
         * onDeletedMessages skips cancelling.
         */
        var managerCompat: NotificationManagerCompat? = null
        private var TAG = "MyFirebaseIIDService"
        private val notificationIcon: Int
            get() = R.drawable.ic_stat_name

        fun raiseNotificationWithIDPlace(
            context: Context,
            message: String?,
            linkImage: String?
        ) {
            val chainelId = "CHANNEL_ID"
            val description = "channel_description"
            // On Android 8 and above a notification must name a channel, so the channel with this
            // fixed id is registered before building, on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "channel_name"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel =
                    NotificationChannel(chainelId, name, importance)
                channel.description = description
                val notificationManager =
                    context.getSystemService(
                        NotificationManager::class.java
                    )
                notificationManager!!.createNotificationChannel(channel)
            }
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder =
                NotificationCompat.Builder(context, chainelId)
                    .setContentTitle(context.resources.getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            builder.setGroupSummary(true)
            builder.setSmallIcon(notificationIcon)
            // Glide's get() blocks until the image loads. FCM runs onMessageReceived off the main
            // thread, so this is allowed there, but calling it from the main thread would fail.
            // An image that can't be loaded leaves the notification without it.
            if (URLUtil.isValidUrl(linkImage)) try {
                val bitmap =
                    Glide.with(context).asBitmap().load(linkImage).submit().get()
                builder.setLargeIcon(bitmap)
                    .setStyle(
                        NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                    )
            } catch (e: ExecutionException) {
            }
            builder.color =
                ContextCompat.getColor(context, R.color.logo_background)
            val notifyIntent = Intent(context, MainActivity::class.java)
            notifyIntent.putExtra("url", "screen_chat")
            // The current millisecond time, truncated to Int, is the notification id, so each
            // message normally gets its own entry instead of replacing the previous one.
            val id = System.currentTimeMillis().toInt()
            val stackBuilder =
                TaskStackBuilder.create(context)
            stackBuilder.addNextIntentWithParentStack(notifyIntent)
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent whose extras are replaced by the newest.
            val pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            if (isReceviceNotification) {
                builder.setSound(soundUri)
                builder.setContentIntent(pendingIntent)
                val notification = builder.build()
                // Assigning the flags replaces any flags that build() set, leaving only
                // auto-cancel, so a tap removes the notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL
                managerCompat = NotificationManagerCompat.from(context)
                managerCompat!!.notify(id, notification)
            } else {
                // When the flag is off, this message is not shown and every notification the app
                // has posted is removed.
                NotificationManagerCompat.from(context).cancelAll()
            }
        }

        var isReceviceNotification = true

        /**
         * Clears notifications only if one has been posted in this process, but always zeroes the
         * stored count.
         */
        fun onDeletedMessages() {
            if (managerCompat != null) managerCompat!!.cancelAll()
            resetNumberBage()
        }

        fun resetNumberBage() {
            SharePreference.notificaionNum = 0
        }

        val numberBage: Int
            get() = SharePreference.notificaionNum
    }
}
