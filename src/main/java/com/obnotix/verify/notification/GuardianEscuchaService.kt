/*
 * Keeps payment listening alive as a started foreground service. onCreate shows a silent ongoing
 * notification, promotes the service to the foreground, schedules the self-repeating revisar check
 * on the main looper, and launches a coroutine that calls LectorCorreo.escuchar over and over.
 * onDestroy undoes both loops. The revisar check asks PagoNotificationListenerService to reconnect
 * and toggles its component when EventBus reports it disconnected. The companion's iniciar decides
 * whether to start the service from Prefs and the listener permission, and shows an ongoing
 * high-importance notice instead when there is no token; quitarAvisoSinSesion removes that notice
 * by its ID.
 */
package com.obnotix.verify.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.obnotix.verify.R
import com.obnotix.verify.data.Prefs
import com.obnotix.verify.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Servicio de primer plano (notificación fija en la barra) que cada pocos minutos revisa si
 * `PagoNotificationListenerService` sigue conectado y, si no, pide al sistema reconectarlo.
 * También mantiene la escucha continua del correo.
 *
 * Solo arranca si la caja está emparejada (hay token) y hay permiso de leer notificaciones
 * o un buzón de correo activo.
 */
class GuardianEscuchaService : Service() {

    /**
     * revisar runs on the main thread and reposts itself, so only one chain is pending while it is
     * started once in onCreate and removed in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uses the IO dispatcher because escuchar blocks. SupervisorJob keeps one failing child from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set in onCreate and cancelled in onDestroy.
     */
    private var correo: Job? = null

    /**
     * Runs first 30 s after onCreate, then every INTERVALO_MS (180 000 ms), whatever the result.
     */
    private val revisar = object : Runnable {
        override fun run() {
            // Si el listener se desconectó y hay permiso, pide reconexión y reinicia el componente.
            val conectado = EventBus.listenerConectado.value
            // Acts only when the listener is reported disconnected and the secure setting lists
            // this package. Otherwise it just reschedules.
            if (!conectado && tienePermiso(this@GuardianEscuchaService)) {
                PagoNotificationListenerService.pedirReconexion(applicationContext)
                // Runs after the reconnect request, so both are tried each time.
                reiniciarComponente(applicationContext)
            }
            // Reposting at the end keeps the check going after a reconnect attempt, until
            // onDestroy removes it.
            handler.postDelayed(this, INTERVALO_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The intent is ignored and all setup lives in onCreate. Repeated start calls on a running
     * instance therefore never add more loops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Si lo mata el sistema, lo vuelve a levantar solo.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creates the channel only once; an existing channel is reused as it is.
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel(CANAL, "Escuchando pagos", NotificationManager.IMPORTANCE_MIN).also {
                it.description = "Mantiene Codec Verify atento a los pagos"
                it.setShowBadge(false)
                it.setSound(null, null)
                nm.createNotificationChannel(it)
            }
        }

        // Request code 0 keeps this PendingIntent separate from the one avisarSinSesion builds
        // with code 1. FLAG_IMMUTABLE is required on API 31 and later.
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val noti = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Codec Verify")
            .setContentText("Escuchando pagos")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(abrir)
            .build()

        // API 34 requires a foreground service type, which must match the manifest declaration.
        // startForeground must run soon after startForegroundService in iniciar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID, noti)
        }
        // The first check waits 30 s instead of a full interval.
        handler.postDelayed(revisar, 30_000)

        // Escucha continua del correo. Si la escucha terminó rápido (error o sin espera),
        // se espera 10 s antes de reintentar; si estuvo escuchando un buen rato, 1 s.
        correo = scope.launch {
            // isActive and the cancellable delay both end the loop once correo is cancelled.
            while (isActive) {
                val inicio = System.currentTimeMillis()
                // Errors are swallowed so listening resumes. A CancellationException caught here
                // still ends the loop, because the next delay throws again for the cancelled job.
                try { LectorCorreo.escuchar(applicationContext) } catch (_: Exception) {}
                // Example: escuchar returns after 5 s, and 5 000 < 30 000, so the loop waits 10 s.
                // After 2 minutes of listening it waits only 1 s.
                delay(if (System.currentTimeMillis() - inicio < 30_000) 10_000 else 1_000)
            }
        }
    }

    override fun onDestroy() {
        // Without this, the reposting chain would keep running after the service is gone.
        handler.removeCallbacks(revisar)
        correo?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CANAL = "codec_verify_guardian"
        // Canal aparte, de importancia alta, para el aviso de "la app no está escuchando pagos";
        // el de arriba es a propósito el más silencioso posible.
        private const val CANAL_AVISO = "codec_verify_sin_sesion"
        /**
         * ID is the foreground notification and ID_SIN_SESION the notice. Because they differ,
         * cancelling the notice never removes the foreground notification.
         */
        private const val ID = 4401
        private const val ID_SIN_SESION = 4402
        private const val INTERVALO_MS = 180_000L // 3 min

        /** ¿El usuario le dio a la app el permiso especial de "acceso a notificaciones"? */
        fun tienePermiso(context: Context): Boolean {
            // The setting lists enabled listener components. A null value becomes empty, giving
            // false.
            val plana = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: ""
            // Substring match of the package name against that list.
            return plana.contains(context.packageName)
        }

        /**
         * Levanta el servicio si conviene: la caja está emparejada (hay token) y el permiso de
         * notificaciones ya está dado o hay un buzón de correo activo. Si no hay token, no
         * arranca y muestra el aviso de "sin sesión".
         */
        fun iniciar(context: Context) {
            // Si no se pueden leer las preferencias, se da por emparejado y sin correo activo.
            val emparejado = try { !Prefs(context).webhookToken.isNullOrBlank() } catch (_: Exception) { true }
            // Read in its own try, so a failure here does not change emparejado.
            val correoOk = try { Prefs(context).correoActivo } catch (_: Exception) { false }
            if (emparejado && (tienePermiso(context) || correoOk)) {
                try {
                    // This call can throw when a foreground start is not allowed, for example from
                    // the background on newer Android. The failure is logged and the service stays
                    // stopped.
                    context.startForegroundService(Intent(context, GuardianEscuchaService::class.java))
                } catch (e: Exception) {
                    Log.w("CodecVerifyGuardian", "No se pudo arrancar: ${e.message}")
                }
            } else {
                Log.i("CodecVerifyGuardian", "No arranca: emparejado=$emparejado permiso=${tienePermiso(context)}")
                // Sin token = la app no está emparejada: se avisa al usuario.
                if (!emparejado) avisarSinSesion(context)
            }
        }

        /**
         * Aviso visible de que el celular no tiene sesión y por eso no escucha pagos.
         *
         * Solo aparece si la app tiene permiso de notificaciones.
         */
        fun avisarSinSesion(context: Context) {
            if (!tienePermiso(context)) return
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only on the first notice.
            if (nm.getNotificationChannel(CANAL_AVISO) == null) {
                NotificationChannel(
                    CANAL_AVISO, "Codec Verify sin sesión", NotificationManager.IMPORTANCE_HIGH,
                ).also { nm.createNotificationChannel(it) }
            }
            val abrir = PendingIntent.getActivity(
                context, 1, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val texto = "Toca aquí e inicia sesión para que los pagos vuelvan a sonar en la caja."
            val noti = NotificationCompat.Builder(context, CANAL_AVISO)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Codec Verify no está escuchando pagos")
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(abrir)
                .build()
            // A SecurityException from notify is ignored, and no notice is shown.
            try { nm.notify(ID_SIN_SESION, noti) } catch (_: SecurityException) { }
        }

        /** Cancela el aviso de "sin sesión". */
        fun quitarAvisoSinSesion(context: Context) {
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Has no effect when the notice is not showing.
            nm.cancel(ID_SIN_SESION)
        }

        /** Desconecta y reconecta el componente de notificaciones (sin que lo toque el usuario). */
        fun reiniciarComponente(context: Context) {
            try {
                val pm = context.packageManager
                val c = ComponentName(context, PagoNotificationListenerService::class.java)
                // Disables and then re-enables in this order, so the component ends up enabled.
                // DONT_KILL_APP keeps the process, and this service, alive. Any failure is
                // ignored.
                pm.setComponentEnabledSetting(c, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                pm.setComponentEnabledSetting(c, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            } catch (_: Exception) { }
        }
    }
}
