/*
 * Posts a notification whose tap reopens MainActivity with the given url as its "url" extra.
 * Nothing is posted unless notifications are enabled and, from Android 13, POST_NOTIFICATIONS is
 * granted.
 */
package website.etmen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import java.net.URL

object Notifier {
    fun allowed(context: Context) = context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun show(context: Context, channel: String, tag: String, title: String, body: String, url: String, logoUrl: String?) {
        if (!allowed(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(context, MainActivity::class.java).putExtra("url", url)
        // The logo is downloaded on the calling thread, and any failure to fetch or decode it
        // simply leaves the large icon out.
        val logo = logoUrl?.let { runCatching { URL(it).openStream().use(BitmapFactory::decodeStream) }.getOrNull() }
        manager.notify(tag, 0, Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notify).setContentTitle(title)
            .setContentText(body).setLargeIcon(logo)
            .setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build())
    }
}
