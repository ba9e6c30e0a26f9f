package com.selbelor.meet.chat

// Decides whether a call ring should be muted for the given key; replaceable at runtime, rings by default.
object ChatRingPolicy {
  /**
   * Volatile, so a policy swapped on one thread is seen by others.
   */
  @Volatile var quiet: (String) -> Boolean = { false }
}
