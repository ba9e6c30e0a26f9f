/*
 * Returns null for every item, matching the (Any) -> Any? content type parameter.
 */
package com.selbelor.meet.chat

object ChatFilesScreenNullKey : (Any) -> Any? {
  override fun invoke(index: Any) = null
}
