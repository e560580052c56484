/*
 * Builds and posts the proxy service's status notification. The service calls startForeground to
 * enter the foreground under a fixed notification id. Later calls to show post a fully built
 * notification under that same id, which replaces the earlier one in place. The notification
 * manager is fetched lazily from the application context on first use, and each notification is
 * built on the channel named by channelName.
 */
package app.proxy.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import world.letsgo.booster.android.proxy.ProxyService
import world.prima.vpn.android.pro.R

internal class ProxyNotifier(val proxyService: ProxyService) {
	var channel: NotificationChannel? = null

	val notificationManager by lazy {
		proxyService.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	}

	val channelName by lazy {
		"SocksServer"
	}

	val notificationId by lazy {
		101
	}

	fun show(title: String, content: String) {
		try {
			// Any exception thrown while building or posting is caught and dropped, so a failed
			// update leaves the previous notification showing.
			notificationManager.notify(notificationId, buildNotification(title, content))
		} catch (ex: Exception) {
		}
	}

	fun buildNotification(title: String, content: String): Notification {
		val builder = NotificationCompat.Builder(proxyService, channelName)
		builder.setAutoCancel(false)
		builder.setWhen(0L)
		builder.setPriority(NotificationCompat.PRIORITY_MIN)
		builder.setVibrate(null)

		// Null when the app has no launch activity. FLAG_UPDATE_CURRENT refreshes the extras
		// of an existing matching PendingIntent.
		val intent = proxyService.packageManager.getLaunchIntentForPackage(proxyService.packageName)
		builder.setContentIntent(PendingIntent.getActivity(proxyService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

		builder.setContentTitle(title)
		builder.setContentText(content)

		// On API 21 and later the dedicated small icon is used; older versions fall back to the
		// launcher mipmap.
		val hasLargerSmallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		val smallIcon = if (hasLargerSmallIcon) R.drawable.notification_small_icon else R.mipmap.ic_launcher
		builder.setSmallIcon(smallIcon)

		builder.setLargeIcon(BitmapFactory.decodeResource(proxyService.resources, R.mipmap.ic_launcher))
		val notification = builder.build()
		// Plain assignment replaces every flag the builder set with just the ongoing flag, so the
		// notification cannot be swiped away.
		notification.flags = Notification.FLAG_ONGOING_EVENT

		return notification
	}

	fun startForeground() {
		// goes to the foreground with an empty notification on the same channel
		proxyService.startForeground(notificationId, NotificationCompat.Builder(proxyService, channelName).build())
	}
}
