package com.motorola.ptt.frameworks.dispatch

/**
 * The dispatch service state sent to the registered handlers. [state]: 0 in service, 1 out of
 * service; [dispatchTechnology]: 3 iDEN, 5 Omicron; [outOfServiceReason]: 1 bad credentials.
 */
data class DispatchServiceState(
    val state: Int,
    val dispatchTechnology: Int,
    val outOfServiceReason: Int = 0
)
