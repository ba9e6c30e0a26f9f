/*
 * Tells the engine the audio route changed because a new device became available.
 */
package com.selbelor.meet.call

fun routeOnDeviceAdded(engine: CallEngine) {
    engine.routeChanged(RouteChangeReason.newDeviceAvailable)
}
