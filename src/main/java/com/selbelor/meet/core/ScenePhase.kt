package com.selbelor.meet.core

/**
 * Where the watched scene is in its lifecycle:
 *   active     — foregrounded
 *   inactive   — between
 *   background — backgrounded
 */
enum class ScenePhase { active, inactive, background }
