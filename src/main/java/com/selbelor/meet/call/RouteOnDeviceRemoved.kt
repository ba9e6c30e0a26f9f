/*
 * Tells the engine the audio route changed because an earlier device became unavailable.
 */
package com.selbelor.meet.call

fun routeOnDeviceRemoved(engine: CallEngine) {
    engine.routeChanged(RouteChangeReason.oldDeviceUnavailable)
}
