package com.selbelor.meet.social

// Default content type: no type for any item
object SocialInviteSheetItemType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
