/*
 * Wraps an OkHttp request body so that writing it reports upload progress. writeTo sends the
 * wrapped body's output through a counting sink, which calls the listener with the percentage
 * written after each chunk.
 */
package com.obravia.android.spencer.core.user.api

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/** Wraps a request body and reports the percentage written. */
class ProgressRequestBody(private val body: RequestBody, private val listener: Listener) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // An unknown length (-1) or zero skips all progress reports.
        val total = contentLength()
        val counting = object : ForwardingSink(sink) {
            private var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200 /
                // 2048 = 25. Each writeTo starts a new counter, so a rewritten body counts from
                // zero again.
                if (total > 0) listener.onProgress((written * 100 / total).toInt())
            }
        }
        val buffered = Okio.buffer(counting)
        body.writeTo(buffered)
        // Without the flush, bytes still held in the buffer would not reach the sink, and the
        // final progress report would not fire.
        buffered.flush()
    }

    interface Listener {
        fun onProgress(percentage: Int)
    }
}
