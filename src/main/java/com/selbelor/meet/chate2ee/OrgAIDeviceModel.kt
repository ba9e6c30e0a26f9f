package com.selbelor.meet.chate2ee

/**
 * The one seam over the on-device engine.
 */
interface OrgAIDeviceModel {
    /** `temperature` null = engine default. */
    suspend fun generate(instructions: String, prompt: String, temperature: Float?): String
    /**
     * The adapter's own availability read; null when available.
     */
    suspend fun unavailable(): String?
}
