package com.obnotix.verify.notification

import kotlinx.coroutines.flow.MutableStateFlow

/** Estado compartido: el listener lo escribe al conectarse y desconectarse, el guardián lo lee. */
object EventBus {
    val listenerConectado = MutableStateFlow(false)
}
