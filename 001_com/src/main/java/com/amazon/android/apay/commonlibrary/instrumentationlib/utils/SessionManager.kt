package com.amazon.android.apay.commonlibrary.instrumentationlib.utils

import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import java.util.UUID

/**
 * One random session id per instance; callers share the instance through getInstance.
 */
class SessionManager(clientSdkData: ClientSdkData) {
    /**
     * Fixed when the instance is built. The constructor argument does not affect it.
     */
    private val sessionId = UUID.randomUUID().toString()

    fun getSessionId(): String {
        return sessionId
    }

    companion object : SingletonHolder<SessionManager, ClientSdkData>(::SessionManager)
}
