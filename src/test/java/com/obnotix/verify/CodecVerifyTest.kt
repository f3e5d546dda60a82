/*
 * Checks the app end to end under Robolectric: a local HttpServer plays the till, GreenMail serves
 * IMAP for the mail path, and shadows cover notifications, services and the looper. Before each
 * test Prefs points at the server with token "tok"; the server queues each request as its
 * Authorization header plus body, so siguiente() yields what registrar sent and pago() builds the
 * expected line.
 */
package com.obnotix.verify

import android.app.*
import android.app.Service
import android.content.ComponentName
import android.os.*
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.widget.*
import com.icegreen.greenmail.util.*
import com.obnotix.verify.data.Prefs
import com.obnotix.verify.notification.*
import com.obnotix.verify.notification.PagoNotificationListenerService.Companion.monto
import com.obnotix.verify.notification.PagoNotificationListenerService.Companion.registrar
import com.obnotix.verify.notification.PagosRecientes.Via
import com.obnotix.verify.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService.getRebindRequestCount
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.*
import kotlin.concurrent.thread

/** A notification of another app, as the system hands it to the listener. */
fun notificacion(texto: String, paquete: String = "com.banco.pagos") = StatusBarNotification(
    paquete, paquete, 1, null, 0, 0,
    Notification.Builder(RuntimeEnvironment.getApplication(), "pagos").setContentText(texto).build(),
    UserHandle.getUserHandleForUid(0), null, 0,
)

/** Grants notification access as the system does when the user allows it. */
fun darAcceso(app: Application) = Settings.Secure.putString(
    app.contentResolver, "enabled_notification_listeners",
    ComponentName(app, PagoNotificationListenerService::class.java).flattenToString(),
)

@RunWith(RobolectricTestRunner::class)
class CodecVerifyTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // Filled on the server's thread and read with a 10-second poll, since registrar sends from its
    // own executor thread.
    private val recibidos = LinkedBlockingQueue<String>()
    // The caja for the test: records each request, refuses a token other than "tok".
    private val caja = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val token = x.requestHeaders.getFirst("Authorization")
            recibidos.add("$token ${String(x.requestBody.readAllBytes())}")
            // Length -1 sends no body; only the status matters to registrar, which remembers the
            // amount on a 2xx.
            x.sendResponseHeaders(if (token == "Bearer tok") 200 else 401, -1)
            x.close()
        }
        start()
    }

    // Port 0 at creation picks a free port, so the URL is built from the bound address.
    @Before fun emparejar() = Prefs(app).run { webhookUrl = "http://127.0.0.1:${caja.address.port}/"; webhookToken = "tok" }

    @After fun cerrar() = caja.stop(0)

    private fun pago(valor: Long, via: Via, token: String = "tok") = "Bearer $token {\"valor\":$valor,\"via\":\"$via\"}"
    // Returns null after 10 s, so a missing send fails the assertion instead of hanging.
    private fun siguiente() = recibidos.poll(10, TimeUnit.SECONDS)
    private fun aviso() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4402)
    // nextStartedService removes the start it returns, so each call reports only a start not yet
    // seen.
    private fun arrancado() = shadowOf(app).nextStartedService?.component?.className
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun listener() = Robolectric.buildService(PagoNotificationListenerService::class.java).create().get()
    private fun idle(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    // With token "tok" the guardian starts once access is granted; clearing the token stops it
    // starting and posts the notice.
    @Test fun j1AbrirLaAppArrancaElGuardianSiHaySesion() {
        abrir()
        assertNull("sin acceso ni buzón no arranca", arrancado())
        darAcceso(app)
        abrir()
        assertEquals(GuardianEscuchaService::class.java.name, arrancado())
        Prefs(app).webhookToken = null
        abrir()
        assertNull(arrancado())
        assertNotNull(aviso())
    }

    @Test fun j2GuardarEmparejaYTokenEnBlancoNoGuarda() {
        Prefs(app).webhookToken = null
        darAcceso(app)
        val pantalla = abrir()
        val token = pantalla.findViewById<EditText>(R.id.token).apply { setText("  ") }
        pantalla.findViewById<EditText>(R.id.caja).setText("http://caja.test/")
        val guardar = pantalla.findViewById<Button>(R.id.guardar)
        guardar.performClick()
        assertNotNull(token.error)
        assertNotEquals("http://caja.test/", Prefs(app).webhookUrl)
        token.setText("nuevo")
        guardar.performClick()
        assertEquals("http://caja.test/", Prefs(app).webhookUrl)
        assertNull(aviso())
        assertEquals(GuardianEscuchaService::class.java.name, arrancado())
    }

    // After destroy no task is left on the main looper, which nextScheduledTaskTime reports as
    // zero.
    @Test fun j3GuardianEnPrimerPlano() {
        val guardian = Robolectric.buildService(GuardianEscuchaService::class.java).create()
        assertEquals(4401, shadowOf(guardian.get()).lastForegroundNotificationId)
        assertEquals(Service.START_STICKY, guardian.get().onStartCommand(null, 0, 1))
        guardian.destroy()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    // idle advances the looper's virtual clock: no rebind without access, exactly one within 180 s
    // once access exists, and none more while connected.
    @Test fun j4RevisarReconectaElListenerDesconectadoConAcceso() {
        EventBus.listenerConectado.value = false
        val guardian = Robolectric.buildService(GuardianEscuchaService::class.java).create()
        val antes = getRebindRequestCount()
        idle(30)
        assertEquals("sin acceso no hace nada", antes, getRebindRequestCount())
        darAcceso(app)
        idle(180)
        assertEquals(antes + 1, getRebindRequestCount())
        EventBus.listenerConectado.value = true
        idle(180)
        assertEquals(antes + 1, getRebindRequestCount())
        guardian.destroy()
    }

    @Test fun j5ListenerInformaSiEstaConectado() {
        val listener = listener()
        listener.onListenerConnected()
        assertTrue(EventBus.listenerConectado.value)
        listener.onListenerDisconnected()
        assertFalse(EventBus.listenerConectado.value)
    }

    // The app's own package is skipped, else "$ 1" would be the first request; the same amount
    // twice on one via is sent twice.
    @Test fun j6NotificacionDeOtraAppLlegaALaCajaAunRepetida() {
        val listener = listener()
        listener.onNotificationPosted(notificacion("Recibiste $ 1", app.packageName))
        repeat(2) { listener.onNotificationPosted(notificacion("Recibiste $ 50.000")) }
        assertEquals(pago(50000, Via.APP), siguiente())
        assertEquals(pago(50000, Via.APP), siguiente())
    }

    // Mail already in INBOX when the reader connects raises no messagesAdded, so the 7.000 one
    // never reaches the queue; stopping GreenMail ends escuchar, whose exception runCatching
    // swallows.
    @Test fun j7CorreoNuevoLlegaALaCajaYVuelveAlCerrarse() {
        LectorCorreo.escuchar(app) // sin buzón activo vuelve enseguida
        val servidor = GreenMail(ServerSetupTest.IMAP.dynamicPort()).apply { start() }
        val usuario = servidor.setUser("caja@tienda.test", "caja", "clave")
        fun correo(texto: String) = usuario.deliver(GreenMailUtil.createTextEmail("caja@tienda.test", "banco@banco.test", "Pago", texto, servidor.imap.serverSetup))
        Prefs(app).run { correoActivo = true; correoServidor = "127.0.0.1:${servidor.imap.port}"; correoUsuario = "caja"; correoClave = "clave" }
        correo("Te transfirieron $ 7.000") // ya estaba: no se envía
        val lector = thread { runCatching { LectorCorreo.escuchar(app) } }
        // Gives the reader time to connect and enter IDLE before the next mail.
        Thread.sleep(2000)
        correo("Te transfirieron $ 8.000,00")
        assertEquals(pago(8000, Via.CORREO), siguiente())
        servidor.stop()
        lector.join(10_000)
        assertFalse(lector.isAlive)
    }

    // The single send thread runs these in order: 222 by APP is accepted and remembered, 222 by
    // CORREO is skipped, so the next request is 223.
    @Test fun j8PagoPorAppYCorreoSeEnviaUnaVez() {
        listener().onNotificationPosted(notificacion("Recibiste $ 222"))
        registrar(app, "Pago de $ 222", Via.CORREO)
        registrar(app, "Pago de $ 223", Via.CORREO)
        assertEquals(pago(222, Via.APP), siguiente())
        assertEquals(pago(223, Via.CORREO), siguiente())
    }

    // A 401 leaves the amount unremembered, so the same 900 by another via is still sent.
    @Test fun pagoQueLaCajaRechazaNoSeRecuerda() {
        Prefs(app).webhookToken = "malo"
        registrar(app, "$ 900", Via.APP)
        assertEquals(pago(900, Via.APP, "malo"), siguiente())
        Prefs(app).webhookToken = "tok"
        registrar(app, "$ 900", Via.CORREO)
        assertEquals(pago(900, Via.CORREO), siguiente())
    }

    // Traces: "1,250.50" cuts at the final '.' with two digits after it, giving 1250; "50.000,00."
    // loses its trailing '.' and then ",00"; in "50.000" three digits follow the '.', so it is
    // kept and filtered out.
    @Test fun montos() {
        assertEquals(50000L, monto("Recibiste $ 50.000"))
        assertEquals(50000L, monto("Recibiste $50.000,00."))
        assertEquals(1250L, monto("Recibiste $ 1,250.50"))
        assertNull(monto("Recibiste un pago"))
    }

    // The notice is posted only with notification access, and tapping it opens MainActivity.
    @Test fun j9AvisoSinSesionSoloConAcceso() {
        GuardianEscuchaService.avisarSinSesion(app)
        assertNull(aviso())
        darAcceso(app)
        GuardianEscuchaService.avisarSinSesion(app)
        assertEquals(MainActivity::class.java.name, shadowOf(aviso().contentIntent).savedIntent.component!!.className)
        GuardianEscuchaService.quitarAvisoSinSesion(app)
        assertNull(aviso())
    }
}
