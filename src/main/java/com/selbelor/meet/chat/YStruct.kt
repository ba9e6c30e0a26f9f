/*
 * One struct of kind item, gc or skip, with its ID, length, origins, parent, parent key and
 * content.
 */
package com.selbelor.meet.chat

data class YStruct(
    val kind: Kind,
    val id: YID, val length: Long,
    val origin: YID?, val rightOrigin: YID?,
    val parent: YParent?, val parentSub: String?,
    val content: List<YContent>
) { enum class Kind { item, gc, skip } }
