/*
 * Tells the engine the audio route changed, giving override as the reason.
 */
package com.selbelor.meet.call

fun routeOverride(engine: CallEngine) {
    engine.routeChanged(RouteChangeReason.override)
}
