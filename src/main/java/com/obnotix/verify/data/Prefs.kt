/*
 * Keeps the till pairing and the mailbox login in one private SharedPreferences file: each getter
 * reads the file anew, each setter queues the write with apply(), and a null string removes its
 * key, so unset strings read back as null and correoActivo as false.
 */
package com.obnotix.verify.data

import android.content.Context

/** Emparejamiento con la caja (webhook y token) y buzón de correo. */
class Prefs(context: Context) {

    /**
     * Every Prefs instance opens the same file name, so the screen, the services and the tests all
     * see one set of values.
     */
    private val sp = context.getSharedPreferences("codec_verify", Context.MODE_PRIVATE)

    var webhookUrl: String?
        get() = sp.getString("webhook_url", null)
        set(v) = sp.edit().putString("webhook_url", v).apply()

    var webhookToken: String?
        get() = sp.getString("webhook_token", null)
        set(v) = sp.edit().putString("webhook_token", v).apply()

    var correoActivo: Boolean
        get() = sp.getBoolean("correo_activo", false)
        set(v) = sp.edit().putBoolean("correo_activo", v).apply()

    /** Servidor IMAP como "host:puerto"; sin puerto, 993. */
    var correoServidor: String?
        get() = sp.getString("correo_servidor", null)
        set(v) = sp.edit().putString("correo_servidor", v).apply()

    var correoUsuario: String?
        get() = sp.getString("correo_usuario", null)
        set(v) = sp.edit().putString("correo_usuario", v).apply()

    var correoClave: String?
        get() = sp.getString("correo_clave", null)
        set(v) = sp.edit().putString("correo_clave", v).apply()
}
