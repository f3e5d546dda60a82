/*
 * Deduplicates payments across detection routes with an in-memory deque that serves as its own
 * lock. Each route calls yaRegistradoPorOtraVia before registering and recordar after. Entries age
 * out by time or are dropped by count.
 */
package com.obnotix.verify.notification

/**
 * Memoria compartida entre las vías de detección de un pago (app, SMS y correo), para que
 * el mismo pago visto por dos vías no se registre dos veces.
 *
 * Uso: antes de registrar cada pago se pregunta si ya hay uno con el mismo valor reciente
 * registrado por otra vía; y al registrar se marca.
 *
 * Todo en memoria; guarda como máximo los últimos 40 registros.
 */
object PagosRecientes {

    enum class Via { APP, SMS, CORREO }

    /**
     * vias is mutable so that later routes can be added to the same payment.
     */
    private class Registro(val valor: Long, val vias: MutableSet<Via>, val hora: Long)

    private val registros = ArrayDeque<Registro>()

    /**
     * ¿Este mismo valor ya se registró hace poco por una vía distinta a [via]? Si sí, se marca
     * que la vía actual también lo vio y se devuelve true → saltar el registro (no duplicar).
     * Cuando interviene el CORREO se usa la ventana larga ([VENTANA_LARGA_MS]); si no, la
     * corta ([VENTANA_MS]).
     */
    fun yaRegistradoPorOtraVia(valor: Long, via: Via): Boolean {
        synchronized(registros) {
            val ahora = System.currentTimeMillis()
            // Entries older than the long window can never match, so they are pruned first.
            registros.removeAll { ahora - it.hora > VENTANA_LARGA_MS }
            // Example: SMS records 50 000 at time t. APP asks at t+4 min and gets false, because
            // the window is 3 min. CORREO asks at t+4 min and gets true, within the 20 min window,
            // and vias becomes {SMS, CORREO}.
            val cruza = registros.firstOrNull {
                // A repeat from the same route never counts as a duplicate.
                it.valor == valor && via !in it.vias &&
                    (ahora - it.hora) <= (if (via == Via.CORREO || Via.CORREO in it.vias) VENTANA_LARGA_MS else VENTANA_MS)
            } ?: return false
            // Ya se registró desde la otra vía: marcar que ahora también la vio y saltarlo.
            cruza.vias.add(via)
            return true
        }
    }

    /** Marca un pago por esta vía, para que otra vía no lo registre de nuevo. */
    fun recordar(valor: Long, via: Via) {
        synchronized(registros) {
            registros.addLast(Registro(valor, mutableSetOf(via), System.currentTimeMillis()))
            // Keeps at most 40 entries, dropping the oldest first.
            while (registros.size > 40) registros.removeFirst()
        }
    }

    private const val VENTANA_MS = 3 * 60_000L
    // Ventana que vale cuando una de las vías es el CORREO.
    private const val VENTANA_LARGA_MS = 20 * 60_000L
}
