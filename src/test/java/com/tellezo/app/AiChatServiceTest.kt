/*
 * Drives AiChatService the way the app does, through its local binder, against an HTTP server the
 * test runs on a loopback port the OS picks. Every request body lands in `seen`, and the swappable
 * `answer` lambda writes the reply before the exchange is closed. `start` passes the service two
 * callbacks: one adds each batch of lines to a Call, the other completes that Call's future. The
 * proxy URL property is set before each test so requests reach this server. Notifications and the
 * wake lock are read through Robolectric shadows.
 */
package com.tellezo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

// 以应用的方式绑定服务、调用 startAiChatRequest，对面是测试自己在 127.0.0.1 上的 HTTP 服务
@RunWith(RobolectricTestRunner::class)
class AiChatServiceTest {

    /**
     * Collects one request's output: each chunk callback adds a whole batch, kept in arrival
     * order, and `done` holds the final result, which may be null.
     */
    private class Call {
        val chunks = CopyOnWriteArrayList<List<String>>()
        val done = CompletableFuture<String?>()
        /**
         * Flattening lets tests check the content of lines no matter how they were split into
         * batches.
         */
        val lines get() = chunks.flatten()
        /**
         * Throws TimeoutException if the completion callback is not called within 20 s.
         */
        fun await(): String? = done.get(20, SECONDS)
    }

    /**
     * Server threads fill this queue, and tests poll it to learn which request arrived and with
     * what body.
     */
    private val seen = LinkedBlockingQueue<Pair<HttpExchange, String>>()
    /**
     * Volatile because server threads read it while the test thread replaces it; the default
     * writes nothing, so closing the exchange ends the connection without a response.
     */
    @Volatile private var answer: (HttpExchange, String) -> Unit = { _, _ -> }
    /**
     * Port 0 lets the OS pick a free port, which pointAtServer reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/proxy") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen.put(ex to body)
            // The finally block closes the exchange even if `answer` throws, and closing is what
            // ends a streamed response for the client.
            try { answer(ex, body) } finally { ex.close() }
        }
        // A cached pool lets a handler blocked on a latch sit while later requests are still
        // served, which the replacement test needs.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val controller = Robolectric.buildService(AiChatService::class.java).create()
    private val service = (controller.get().onBind(Intent()) as AiChatService.LocalBinder).getService()

    @Before
    fun pointAtServer() {
        // The tests expect the service to post every request to this address.
        System.setProperty("aichat.proxy.url", "http://127.0.0.1:${server.address.port}/api/proxy")
    }

    @After
    fun stopServer() = server.stop(0)

    private fun start(token: String?, stream: Boolean, body: String = "{}", call: Call = Call()): Call {
        service.startAiChatRequest(body, token, stream, { call.chunks.add(it) }, { call.done.complete(it) })
        return call
    }

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendLines(ex: HttpExchange, vararg lines: String) {
        // Each line gets a newline, and the flush sends them at once, so the client sees separate
        // arrivals, which the batching test relies on.
        ex.responseBody.write(lines.joinToString("") { "$it\n" }.toByteArray())
        ex.responseBody.flush()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Deadline of 10 s; on timeout it returns quietly, so the assertion that follows reports
        // the failure.
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition() && System.nanoTime() < end) Thread.sleep(10)
    }

    private val manager get() = service.getSystemService(NotificationManager::class.java)!!

    /**
     * Id 1 is the foreground notification id checked in hostCreatesAndBindsTheService.
     */
    private fun notification() = shadowOf(manager).getNotification(1)

    private fun lock() = ShadowPowerManager.getLatestWakeLock()

    @Test
    fun hostCreatesAndBindsTheService() {
        assertSame(controller.get(), service)
        assertEquals("AI聊天服务", manager.getNotificationChannel("AiChatServiceChannel").name)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("AiChatServiceChannel", notification.channelId)
        assertEquals("AI服务已准备就绪", shadowOf(notification).contentText)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertEquals("ic_launcher", RuntimeEnvironment.getApplication().resources.getResourceEntryName(R.mipmap.ic_launcher))
        assertFalse(lock().isHeld)
    }

    @Test
    fun fullReplyIsPostedAsUtf8AndHandedBackWhole() {
        // The latch holds back the reply, so the in-progress notification and the held wake lock
        // can be seen mid-request.
        val hold = CountDownLatch(1)
        answer = { ex, _ -> hold.await(10, SECONDS); reply(ex, 200, "完整的回复") }
        val call = start("tok", false, "{\"content\":\"你好\"}")
        val (request, body) = seen.poll(10, SECONDS)
        assertEquals("POST", request.requestMethod)
        assertEquals("{\"content\":\"你好\"}", body)
        assertEquals("application/json; charset=utf-8", request.requestHeaders.getFirst("Content-Type"))
        assertEquals("Bearer tok", request.requestHeaders.getFirst("Authorization"))
        assertEquals("kido正在卖力打灰中...", shadowOf(notification()).contentText)
        assertTrue(lock().isHeld)
        hold.countDown()

        assertEquals("完整的回复", call.await())
        val finished = notification()
        assertEquals("kido已完成打灰", shadowOf(finished).contentText)
        assertEquals(0, finished.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(5000L, finished.timeoutAfter)
        // The lock can be released after the completion callback runs, so the test polls before
        // asserting.
        waitFor { !lock().isHeld }
        assertFalse(lock().isHeld)

        // An empty token is expected to send no Authorization header at all.
        start("", false).await()
        assertNull(seen.poll(10, SECONDS).first.requestHeaders.getFirst("Authorization"))
    }

    @Test
    fun streamForwardsJsonDataLinesInBatchesAndCompletesWithUsage() {
        val call = Call()
        val flushed = "{\"b\":1}"
        val rest = (1..11).map { "{\"n\":$it}" }
        val usage = "{\"usage\":{\"total_tokens\":3}}"
        // Only the JSON data lines should come through: the blank line, comment, event line and
        // non-JSON data are dropped, and the escaped \r in the first line comes back as \n.
        answer = { ex, _ ->
            ex.sendResponseHeaders(200, 0)
            sendLines(ex, "data: {\"a\":\"x\\r\\ny\"}", "", ": 注释", "event: ping", "data: 不是JSON")
            Thread.sleep(100) // 超过 80 ms：下一行到达时整批发出
            sendLines(ex, "data: $flushed")
            waitFor { flushed in call.lines }
            sendLines(ex, *rest.map { "data: $it" }.toTypedArray(), "data: $usage", "data: [DONE]")
        }
        start("tok", true, call = call)

        assertEquals(usage, call.await())
        assertEquals(listOf("{\"a\":\"x\\n\\ny\"}", flushed) + rest + usage, call.lines)
        // The line sent after the pause must end its batch, so that batch was emitted when this
        // line arrived.
        assertEquals(flushed, call.chunks.first { flushed in it }.last())
        // The 11 numbered lines plus usage make 12 lines, so they must arrive as at least three
        // batches of up to 5.
        assertTrue(call.chunks.all { it.size <= 5 })
    }

    @Test
    fun failuresComeBackAsErrorJson() {
        // A 500 status becomes an HTTP_ERROR JSON result whose message carries the escaped
        // response body.
        answer = { ex, _ -> reply(ex, 500, "{\"error\":\"服务器出错\"}\n") }
        assertEquals("{\"error\": {\"code\": \"HTTP_ERROR\", \"message\": \"API请求失败 (状态码: 500): {\\\"error\\\":\\\"服务器出错\\\"}\\n\"}}",
            start("tok", false).await())

        // No [DONE] is sent, and the stream ends when the exchange closes; the line after the
        // error is expected to be dropped and usage merged into the error object.
        answer = { ex, _ ->
            ex.sendResponseHeaders(200, 0)
            sendLines(ex, "data: {\"a\":1}", "data: {\"error\":{\"code\":\"X\"}}", "data: {\"b\":2}", "data: {\"usage\":{\"total_tokens\":1}}")
        }
        val streamed = start("tok", true)
        assertNull(streamed.await())
        assertEquals(listOf("{\"a\":1}", "{\"error\":{\"code\":\"X\"},\"usage\":{\"total_tokens\":1}}"), streamed.lines)

        // With the server stopped the connection fails: a single NETWORK_ERROR line comes through
        // the chunk callback and the result is null.
        server.stop(0)
        val refused = start("tok", true)
        assertNull(refused.await())
        assertTrue(refused.lines.single().startsWith("{\"error\": {\"code\": \"NETWORK_ERROR\""))
    }

    @Test
    fun newRequestReplacesTheRunningOne() {
        val hold = CountDownLatch(1)
        answer = { ex, body -> if (body == "旧") hold.await(10, SECONDS); reply(ex, 200, body) }
        val old = start("tok", false, "旧")
        // Waiting for the old request to reach the server makes sure it is in flight when it is
        // replaced.
        seen.poll(10, SECONDS)
        assertEquals("新", start("tok", false, "新").await())
        // The wake lock is expected to stay held while the replaced request's connection is still
        // open.
        assertTrue(lock().isHeld)
        hold.countDown()

        waitFor { !lock().isHeld }
        assertFalse(lock().isHeld)
        // The replaced request's completion callback is never called.
        assertFalse(old.done.isDone)
    }

    @Test
    fun idleServiceStopsItselfAndDestroyReleasesItsWork() {
        answer = { ex, _ -> reply(ex, 200, "好") }
        start("tok", false).await()
        val looper = shadowOf(Looper.getMainLooper())
        // Fifty-nine seconds of idle time must not stop the service, but the sixtieth second must.
        looper.idleFor(Duration.ofSeconds(59))
        assertFalse(shadowOf(service).isStoppedBySelf)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)

        val hold = CountDownLatch(1)
        answer = { ex, _ -> hold.await(10, SECONDS); reply(ex, 200, "晚了") }
        start("tok", false)
        waitFor { lock().isHeld }
        controller.destroy()
        assertFalse(lock().isHeld)
        // Destroying the service must release the lock at once and leave no task on the main
        // looper.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        // Releasing the latch frees the blocked server thread so that stopServer can finish.
        hold.countDown()
    }
}
