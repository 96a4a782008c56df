package com.belsatec.agent.websocket

import android.os.Looper
import com.belsatec.agent.stubs.PrintServerStub
import com.belsatec.agent.waitUntil
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintAgentWebSocketTest {

    private val server = PrintServerStub("tok-1", "cafe-central", "Cafe Central").start()
    private val opened = AtomicInteger()
    private val closed = AtomicInteger()
    private val reconnecting = AtomicInteger()
    private val socket = PrintAgentWebSocket("${server.url}/cable?print_token=tok-1", server.url,
        object : PrintAgentWebSocket.WebSocketListener {
            override fun onConnected() { opened.incrementAndGet() }
            override fun onDisconnected() { closed.incrementAndGet() }
            override fun onMessage(text: String) {}
            override fun onError(throwable: Throwable?) {}
            override fun onReconnecting() { reconnecting.incrementAndGet() }
        })

    @After
    fun stop() {
        socket.disconnect()
        server.shutdown()
    }

    /** Lets a stray retry be queued, runs every retry due within two seconds and lets a stray socket open. */
    private fun runRetries() {
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
    }

    @Test
    fun disconnectThenConnectKeepsOneConnection() {
        socket.connect()
        waitUntil { opened.get() == 1 }
        // The old socket is still closing when the new one connects.
        socket.disconnect()
        socket.connect()
        waitUntil { opened.get() == 2 && closed.get() == 1 }
        runRetries()
        assertEquals(2, opened.get())

        // A retry is pending when the user disconnects and connects again.
        server.closeConnection()
        waitUntil { reconnecting.get() == 1 }
        socket.disconnect()
        socket.connect()
        waitUntil { opened.get() == 3 }
        runRetries()
        assertEquals(3, opened.get())
    }
}
