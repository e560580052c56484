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

/**
 * Builds and posts the service's ongoing notification under one fixed id and channel name.
 */
internal class ProxyNotifier(val proxyService: ProxyService) {
	private var channel: NotificationChannel? = null

	private val mNotificationManager by lazy {
		proxyService.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	}

	private val mChannelName by lazy {
		"SocksServer"
	}

	private val mNotificationId by lazy {
		101
	}

	/**
	 * Any exception from posting is swallowed, so a notification failure never propagates into the
	 * service.
	 */
	fun show(title: String, content: String) {
		try {
			mNotificationManager.notify(mNotificationId, buildNotification(title, content))
		} catch (ex: Exception) {
		}
	}

	fun buildNotification(title: String, content: String): Notification {
		val builder = NotificationCompat.Builder(proxyService, mChannelName)
		builder.a(false)
		builder.a(0L)
		// -2 is the minimum priority
		builder.d(-2)
		builder.setVibrate(null)

		// Null when that package has no launch activity. FLAG_UPDATE_CURRENT refreshes the extras
		// of an existing matching PendingIntent.
		val intent = proxyService.packageManager.getLaunchIntentForPackage("world.prima.vpn.android")
		builder.a(PendingIntent.getActivity(proxyService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

		builder.b(title)
		builder.a(content)

		// Lollipop and later get the dedicated small icon; older releases fall back to the
		// launcher icon.
		val hasLargerSmallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
		val smallIcon = if (hasLargerSmallIcon) R.drawable.notification_small_icon else R.mipmap.ic_launcher
		builder.e(smallIcon)

		builder.setLargeIcon(BitmapFactory.decodeResource(proxyService.resources, R.mipmap.ic_launcher))
		val notification = builder.a()
		// Plain assignment overwrites any flags the builder set, leaving only FLAG_ONGOING_EVENT.
		notification.flags = Notification.FLAG_ONGOING_EVENT

		return notification
	}

	/**
	 * Uses the same id as show(), so later show() calls replace this placeholder in place.
	 */
	fun startForeground() {
		// goes to the foreground with an empty notification on the same channel
		proxyService.startForeground(mNotificationId, NotificationCompat.Builder(proxyService, mChannelName).a())
	}
}
