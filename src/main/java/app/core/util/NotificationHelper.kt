/*
 * Registers a low-importance notification channel on Android O and later and deletes three older
 * channel ids; the NotificationManager is cached on the first call.
 */
package app.core.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

/**
 * Notification helper
 * 通知Helper
 */
object NotificationHelper {

    /**
     * Set by initChannel; createNotificationChannel relies on it being set first.
     */
    private var manager: NotificationManager? = null

    fun initChannel(context: Context) {
        if (null == manager)
            manager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "channel_2"
            val channelName = "pay_notify"
            // IMPORTANCE_LOW shows the notification without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            createNotificationChannel(channelId, channelName, importance)
            manager!!.deleteNotificationChannel("notify_one")
            manager!!.deleteNotificationChannel("notify_two")
            manager!!.deleteNotificationChannel("notify_three")
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String, importance: Int) {
        val channel = NotificationChannel(channelId, channelName, importance)
        // Lights are on but with a transparent colour, and no vibration pattern is set.
        channel.enableLights(true)
        // 指定闪光是通知通道的一部分
        channel.lightColor = Color.TRANSPARENT
        channel.setShowBadge(true)
        channel.vibrationPattern = null
        // 指定振动模式是通知通道的一部分.
        manager!!.createNotificationChannel(channel)
    }

}
