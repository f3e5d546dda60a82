/*
 * Shows the pairing and mailbox form filled from Prefs; Save writes it back and then asks the
 * guardian to start, and every onCreate asks again, leaving GuardianEscuchaService to decide
 * whether it runs.
 */
package com.obnotix.verify.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.obnotix.verify.R
import com.obnotix.verify.data.Prefs
import com.obnotix.verify.notification.GuardianEscuchaService

/** Inicio de sesión con la caja y el buzón; al abrir, levanta el guardián. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = Prefs(this)
        // Unset values come back null and show as empty fields.
        val caja = findViewById<EditText>(R.id.caja).apply { setText(prefs.webhookUrl) }
        val token = findViewById<EditText>(R.id.token).apply { setText(prefs.webhookToken) }
        val servidor = findViewById<EditText>(R.id.servidor).apply { setText(prefs.correoServidor) }
        val usuario = findViewById<EditText>(R.id.usuario).apply { setText(prefs.correoUsuario) }
        val clave = findViewById<EditText>(R.id.clave).apply { setText(prefs.correoClave) }
        val correoActivo = findViewById<CheckBox>(R.id.correoActivo).apply { isChecked = prefs.correoActivo }

        findViewById<Button>(R.id.guardar).setOnClickListener {
            // A blank or whitespace-only token stops the whole save, so no field, not even the
            // URL, is written.
            if (token.text.isBlank()) {
                token.error = "Falta el token de la caja"
                return@setOnClickListener
            }
            prefs.webhookUrl = caja.text.toString().trim()
            prefs.webhookToken = token.text.toString().trim()
            prefs.correoServidor = servidor.text.toString().trim()
            prefs.correoUsuario = usuario.text.toString().trim()
            // The password is stored untrimmed, so spaces that belong to it are kept.
            prefs.correoClave = clave.text.toString()
            prefs.correoActivo = correoActivo.isChecked
            // The no-session notice is cleared before iniciar, which j2 in CodecVerifyTest checks.
            GuardianEscuchaService.quitarAvisoSinSesion(this)
            GuardianEscuchaService.iniciar(this)
        }
        GuardianEscuchaService.iniciar(this)
    }
}
