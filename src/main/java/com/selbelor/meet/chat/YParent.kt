/*
 * A struct's parent: either a named root or another item's ID.
 */
package com.selbelor.meet.chat

sealed class YParent {
    data class Root(val name: String) : YParent()
    data class Item(val id: YID) : YParent()
}
