/*
 * Fixed shape figures for the apple:foundation model that match the layer, head, cache and context
 * inputs of AIAdmission.admit.
 */
package com.selbelor.meet.chate2ee

object AppleModelCard {
    const val id = "apple:foundation"
    const val provider = "apple"
    const val contextTokens = 4096L            // K
    const val layers = 56L                     // L
    const val kvHeads = 8L                     // h_kv
    const val headDim = 128L                   // d_head
    const val kvCache = "fp16"
}
