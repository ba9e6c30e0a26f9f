/*
 * Enumerates reasons a route change can carry, such as device arrival, loss or configuration
 * change.
 */
package com.selbelor.meet.call

enum class RouteChangeReason {
    unknown,
    newDeviceAvailable,
    oldDeviceUnavailable,
    categoryChange,
    override,
    wakeFromSleep,
    noSuitableRouteForCategory,
    routeConfigurationChange
}
