/*
 * Holds the NotificationManagerCompat for the given context in a single read-only property.
 */
package notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationManagerWrapper(context: Context) {
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
