package com.example

import java.util.UUID

/**
 * The SDK's session: this install's device id, whether the user is connected, and the analytics id
 */
class Session {
    val deviceId: String = UUID.randomUUID().toString()

    private var userConnected = false

    var distinctId: String = ""
        private set

    fun isConnected(): Boolean = userConnected

    fun setConnected(connected: Boolean) {
        userConnected = connected
    }

    fun setDistinctId(id: String) {
        distinctId = id
    }
}

class Services {
    val session = Session()
    val repository = GatewayRepository(session)
}

/**
 * Holds the one set of services the gateway SDK shares between its screens
 */
object AppContainer {
    private val sharedServices by lazy { Services() }

    fun getServices(): Services = sharedServices
}
