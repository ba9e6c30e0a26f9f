/*
 * Shared type kinds: array, map, text, XML fragment and XML text, plus named XML element and hook.
 */
package com.selbelor.meet.chat

sealed class YTypeKind {
    object ArrayType : YTypeKind(); object MapType : YTypeKind(); object TextType : YTypeKind()
    data class XmlElement(val name: String) : YTypeKind()
    object XmlFragmentType : YTypeKind(); data class XmlHook(val name: String) : YTypeKind()
    object XmlTextType : YTypeKind()
}
