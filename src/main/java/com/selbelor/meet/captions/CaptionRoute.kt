package com.selbelor.meet.captions

/** Where a caption line is routed. */
enum class CaptionRoute { heard, readAloud, held }
