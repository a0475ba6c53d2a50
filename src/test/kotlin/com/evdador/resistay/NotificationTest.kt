/*
 * Checks how MyFirebaseMessagingService turns data messages into a badge count and posted
 * notifications. receive builds the service under Robolectric and calls onMessageReceived on a
 * separate thread, then rethrows any failure on the test thread. The tests read the shadow
 * NotificationManager and SharePreference afterwards. The static isReceviceNotification flag
 * decides whether a notification is posted, and the badge count still rises while the flag is off.
 */
package com.evdador.resistay

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.evdador.resistay.firebase.MyFirebaseMessagingService
import com.evdador.resistay.utils.SharePreference
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTestBase() {
    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Firebase hands data messages to the service off the main thread. */
    private fun receive(data: Map<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("sender@fcm.example").setData(data).build()
        var failure: Throwable? = null
        // Throwables are caught inside the thread and rethrown after join, because an exception on
        // a background thread would not fail the test.
        val thread = Thread { try { service.onMessageReceived(message) } catch (e: Throwable) { failure = e } }
        thread.start()
        // The test waits at most ten seconds for the service to return.
        thread.join(10_000)
        failure?.let { throw it }
    }

    @Test
    fun aMessageRaisesTheBadgeAndPostsANotificationThatOpensTheChat() {
        // The link points at an image on the test server, which becomes the large icon.
        receive(mapOf("body" to "Your order is ready", "link" to base + "store.png"))
        assertEquals(1, SharePreference.notificaionNum)
        val notification = notifications.allNotifications.single()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("CHANNEL_ID", notification.channelId)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your order is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        assertEquals(ContextCompat.getColor(app, R.color.logo_background), notification.color)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertNotNull(notification.getLargeIcon())
        // savedIntents.last() is the intent the PendingIntent fires when the notification is
        // tapped.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("screen_chat", tap.getStringExtra("url"))
    }

    @Test
    fun theChatHoldsMessagesBackAndClearingResetsTheBadge() {
        receive(mapOf("body" to "first"))
        // With the flag off, as while the chat page is open, the badge still counts to 2 but no
        // notification is posted.
        MyFirebaseMessagingService.isReceviceNotification = false
        receive(mapOf("body" to "while in the chat"))
        assertEquals(2, SharePreference.notificaionNum)
        assertEquals(0, notifications.allNotifications.size)

        MyFirebaseMessagingService.isReceviceNotification = true
        // A link to a file the server answers with 404 still leads to a posted notification.
        receive(mapOf("body" to "after the chat", "link" to base + "missing.png"))
        assertEquals(1, notifications.allNotifications.size)
        // Clearing removes the posted notifications and resets the badge to zero.
        MyFirebaseMessagingService.onDeletedMessages()
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, SharePreference.notificaionNum)
    }
}
