/*
 * Runs the app once under Robolectric from -D properties: fills the form from caja, token, correo,
 * usuario and clave, ticks the mailbox when correo is set, saves, starts the guardian with the
 * intent Save produced, connects the listener and posts each '|'-separated entry of pagos as a
 * notification.
 */
package com.obnotix.verify

import android.os.Looper
import android.widget.*
import com.obnotix.verify.notification.*
import com.obnotix.verify.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The app's start, Robolectric as its host (README; not a test): does the host's part only, and runs
 * the main looper for -Dsegundos.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        darAcceso(app)
        val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((id, clave) in listOf(R.id.caja to "caja", R.id.token to "token", R.id.servidor to "correo", R.id.usuario to "usuario", R.id.clave to "clave")) {
            pantalla.findViewById<EditText>(id).setText(System.getProperty(clave, ""))
        }
        pantalla.findViewById<CheckBox>(R.id.correoActivo).isChecked = System.getProperty("correo") != null
        pantalla.findViewById<Button>(R.id.guardar).performClick()
        // When Save starts no service, as with a blank token, the run ends here.
        val pedido = shadowOf(app).nextStartedService ?: return
        val guardian = Robolectric.buildService(GuardianEscuchaService::class.java, pedido).create().startCommand(0, 1)
        val listener = Robolectric.buildService(PagoNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        System.getProperty("pagos", "").split('|').filter { it.isNotBlank() }.forEach { listener.onNotificationPosted(notificacion(it)) }
        // Each round moves the looper's clock one second for the guardian's scheduled tasks and
        // sleeps one real second so the send thread and the IMAP reader can work; segundos
        // defaults to 10.
        repeat(Integer.getInteger("segundos", 10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(1000)
        }
        guardian.destroy()
    }
}
