package com.selbelor.meet.core

import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request

/**
 * Измеритель RTT до relay по событиям OkHttp. Последний замер забирается
 * через [take].
 */
class RoundTripMeter {
    private var last: Double? = null

    // Забрать последний замер и сбросить его.
    @Synchronized
    fun take(): Double? = last.also { last = null }

    @Synchronized
    internal fun record(ms: Double) {
        // Negative values are dropped, leaving the previous sample in place.
        if (ms >= 0) last = ms
    }

    /**
     * У свежего соединения мерим TCP connect (connectStart → начало
     * TLS-хендшейка), иначе — от конца запроса до первого байта ответа
     * (responseHeadersStart), не дожидаясь конца тела.
     */
    internal fun listener(): EventListener = object : EventListener() {
        private var connectStart = 0L
        private var tlsStart = 0L
        private var sentAt = 0L
        private var answeredAt = 0L
        private var fresh = false
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStart = System.nanoTime()
            fresh = true
        }
        override fun secureConnectStart(call: Call) { tlsStart = System.nanoTime() }
        // Конец ЗАПРОСА: заголовки либо тело.
        override fun requestHeadersEnd(call: Call, request: Request) { sentAt = System.nanoTime() }
        // A body end overwrites the header end, so with a body the interval starts after the body
        // is sent.
        override fun requestBodyEnd(call: Call, byteCount: Long) { sentAt = System.nanoTime() }
        // Первый байт ответа.
        override fun responseHeadersStart(call: Call) { answeredAt = System.nanoTime() }
        override fun callEnd(call: Call) {
            // A fresh plain-HTTP connection never reaches secureConnectStart, so it records
            // nothing, and the request-timing branch is skipped too.
            if (fresh && connectStart > 0 && tlsStart > 0) {
                // Example: TLS starting 42,000,000 ns after connect start records 42.0 ms.
                record((tlsStart - connectStart) / 1_000_000.0)  // TCP connect, без TLS
            } else if (!fresh && sentAt > 0 && answeredAt > 0) {
                record((answeredAt - sentAt) / 1_000_000.0)      // туда-обратно
            }
        }
    }
}
