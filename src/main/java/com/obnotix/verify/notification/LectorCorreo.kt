package com.obnotix.verify.notification

import android.content.Context
import com.obnotix.verify.data.Prefs
import jakarta.mail.*
import jakarta.mail.event.*
import org.eclipse.angus.mail.imap.IMAPFolder
import java.util.Properties

/** Vía CORREO: escucha el buzón por IMAP IDLE y registra el monto de cada correo nuevo. */
object LectorCorreo {

    /** Sin buzón activo vuelve enseguida; si no, escucha INBOX hasta que la conexión se cierra o falla. */
    fun escuchar(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.correoActivo) return
        val servidor = prefs.correoServidor.orEmpty()
        val host = servidor.substringBefore(':')
        val puerto = servidor.substringAfter(':', "993").toInt()
        val store = Session.getInstance(Properties()).getStore(if (puerto == 993) "imaps" else "imap")
        store.connect(host, puerto, prefs.correoUsuario, prefs.correoClave)
        try {
            val inbox = store.getFolder("INBOX") as IMAPFolder
            inbox.open(Folder.READ_ONLY)
            inbox.addMessageCountListener(object : MessageCountAdapter() {
                override fun messagesAdded(e: MessageCountEvent) {
                    for (m in e.messages) {
                        PagoNotificationListenerService.registrar(context, "${m.subject} ${texto(m)}", PagosRecientes.Via.CORREO)
                    }
                }
            })
            while (inbox.isOpen) inbox.idle()
        } finally {
            store.close()
        }
    }

    private fun texto(m: Message): String = when (val c = m.content) {
        is Multipart -> (0 until c.count).joinToString(" ") { c.getBodyPart(it).content as? String ?: "" }
        else -> c as? String ?: ""
    }
}
