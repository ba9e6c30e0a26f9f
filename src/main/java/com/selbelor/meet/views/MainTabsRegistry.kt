package com.selbelor.meet.views

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Where the app publishes the main tabs' content for the root to show. It starts empty (every
 * slot null) until the app registers its tabs; the root collects it, so a later registration
 * replaces what is shown.
 */
object MainTabsRegistry {
    val content = MutableStateFlow(MainTabsContent())
}
