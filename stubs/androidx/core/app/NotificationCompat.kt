// Stand-in for androidx.core's NotificationCompat, which no registry here serves: only the members
// this app calls, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_MIN = Notification.PRIORITY_MIN
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH

    class BigTextStyle {
        internal val estilo = Notification.BigTextStyle()
        fun bigText(texto: CharSequence) = apply { estilo.bigText(texto) }
    }

    /**
     * Notification.Builder(Context, String) exists only from API 26, so this stub needs that
     * level, unlike androidx's builder, which also works below it.
     */
    class Builder(context: Context, canal: String) {
        private val builder = Notification.Builder(context, canal)
        fun setSmallIcon(icono: Int) = apply { builder.setSmallIcon(icono) }
        fun setContentTitle(titulo: CharSequence) = apply { builder.setContentTitle(titulo) }
        fun setContentText(texto: CharSequence) = apply { builder.setContentText(texto) }
        fun setOngoing(fija: Boolean) = apply { builder.setOngoing(fija) }
        fun setPriority(prioridad: Int) = apply { builder.setPriority(prioridad) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun setStyle(estilo: BigTextStyle) = apply { builder.setStyle(estilo.estilo) }
        fun build(): Notification = builder.build()
    }
}
