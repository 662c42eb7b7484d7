/*
 * Holds one HttpClient and one coroutine scope for the whole process. The SupervisorJob keeps a
 * failed child from cancelling the other launched jobs.
 */
package core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The one service locator of the app. Its scope runs off the main thread, because the work
 * launched in it does blocking network I/O.
 */
object ServiceLocator {

    private val httpClient = HttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun httpClient(): HttpClient = httpClient

    fun scope(): CoroutineScope = scope
}
