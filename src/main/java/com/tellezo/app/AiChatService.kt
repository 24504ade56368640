/*
 * Runs AI chat requests inside a bound foreground service. A client reaches it through LocalBinder
 * and calls startAiChatRequest, which launches one coroutine that holds a partial wake lock and
 * posts the JSON body to a proxy URL. In streaming mode, executeAiRequest batches the JSON
 * payloads of "data:" lines into lists for onDataChunk and keeps the latest usage payload;
 * otherwise it returns the whole body. Failures become JSON error strings. Notification id 1 shows
 * progress, and a main-thread handler stops the service 60 seconds after the last start or
 * completion.
 */
package com.tellezo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AiChatService : Service() {

    // 绑定器，用于客户端与服务通信
    private val binder = LocalBinder()
    /**
     * SupervisorJob stops one failed request from cancelling the scope. onDestroy cancels the
     * whole scope, and with it any running request.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Starting a new request cancels the job held here, and that cancelled job then skips its
     * onComplete.
     */
    private var currentJob: Job? = null
    private lateinit var notificationManager: NotificationManager
    private val channelId = "AiChatServiceChannel"

    // 添加 WakeLock
    private var wakeLock: PowerManager.WakeLock? = null

    // --- 优化点：限制每批次最大消息数 ---
    private val BATCH_SIZE = 5
    /**
     * A batch is flushed when it holds BATCH_SIZE payloads, or when a payload arrives at least
     * this many ms after the last flush. For example, with payloads 10 ms apart, the fifth one (at
     * about 40 ms) flushes by size. The time check runs only when a payload arrives, so a partial
     * batch waits for the next payload or the end of the stream.
     */
    private val BATCH_DELAY_MS = 80L

    inner class LocalBinder : Binder() {
        fun getService(): AiChatService = this@AiChatService
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()

        // Going foreground here means the service is already foreground before any request, and
        // every later notify with id 1 replaces this notification.
        startForeground(1, createNotification("AI服务已准备就绪", true))

        // 初始化 WakeLock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is acquired once per request in startAiChatRequest and released there or in
        // onDestroy.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "XinAiApp::AiChatWakeLock"
        )
    }

    private fun createNotification(text: String, isOngoing: Boolean = true): Notification {
        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle("歆愛AI")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // A completed notification can be dismissed and expires after 5000 ms, while progress
        // notifications stay until they are replaced.
        if (!isOngoing) {
            builder.setOngoing(false)
            builder.setTimeoutAfter(5000) // 5秒后自动取消
        } else {
            builder.setOngoing(true)
        }
        return builder.build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                "AI聊天服务",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Replaces notification 1 with a dismissable completion text instead of cancelling it
     * directly.
     */
    private fun updateAndRemoveNotification() {
        val updatedNotification = createNotification("kido已完成打灰", false)
        notificationManager.notify(1, updatedNotification)
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * resetStopTimer removes any pending post before adding a new one, so only the latest 60 s
     * countdown can fire.
     */
    private val stopRunnable = Runnable {
        stopSelf()
    }

    /**
     * In streaming mode, an error is pushed through onDataChunk as a one-element list and null is
     * returned. Otherwise the error JSON itself is returned.
     */
    private suspend fun executeAiRequest(
        requestJsonString: String,
        token: String?,
        isStreaming: Boolean,
        onDataChunk: (List<String>) -> Unit
    ): String? {
        var connection: HttpURLConnection? = null
        // 非流式时为响应内容，流式时为最后收到的 usage 数据
        var result: String? = null
        var errorJson: String? = null
        try {
            val url = URL(System.getProperty("aichat.proxy.url", "http://203.0.113.10:3000/api/proxy"))
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                readTimeout = 540000  // 9分钟
                connectTimeout = 240000  // 4分钟
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!token.isNullOrEmpty()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
            }

            // 发送请求体
            connection.outputStream.use { os ->
                val input = requestJsonString.toByteArray(Charsets.UTF_8)
                os.write(input)
            }

            // Any status other than 200 takes the error branch.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                if (isStreaming) {
                    val messageChunk = mutableListOf<String>()
                    var lastSendTime = System.currentTimeMillis()

                    // Passes a copy of the batch so that clearing the buffer cannot change the
                    // list the callback received. An empty buffer sends nothing and leaves
                    // lastSendTime unchanged.
                    fun sendChunk() {
                        if (messageChunk.isNotEmpty()) {
                            onDataChunk(ArrayList(messageChunk))
                            messageChunk.clear()
                            lastSendTime = System.currentTimeMillis()
                        }
                    }

                    BufferedReader(InputStreamReader(connection.inputStream, "UTF-8")).use { reader ->
                        // 协程取消时停止读取
                        while (coroutineContext.isActive) {
                            // Cancellation is checked only between lines, and a null from readLine
                            // ends the loop.
                            val currentLine = reader.readLine() ?: break

                            if (currentLine.startsWith("data:")) {
                                val data = currentLine.substring(5).trim()
                                // Only payloads shaped like a single JSON object are used; all
                                // other lines are ignored.
                                if (data.isNotEmpty() && data.startsWith("{") && data.endsWith("}")) {
                                    // After an error payload nothing more is forwarded, but
                                    // reading continues so that a later usage payload is still
                                    // captured.
                                    if (data.contains("\"error\"")) {
                                        errorJson = data
                                    }
                                    // 出现错误后不再转发后续数据
                                    if (errorJson == null) {
                                        // Turns each two-character escape \r into \n inside the
                                        // JSON text.
                                        messageChunk.add(data.replace("\\r", "\\n"))

                                        // 检查是否达到发送条件：达到批次大小或超过延迟时间
                                        if (messageChunk.size >= BATCH_SIZE || System.currentTimeMillis() - lastSendTime >= BATCH_DELAY_MS) {
                                            sendChunk()
                                        }
                                    }

                                    // Each usage payload overwrites the previous one, so the last
                                    // one seen is returned.
                                    if (data.contains("\"usage\"")) {
                                        result = data
                                    }
                                }
                            }
                        }  // end of while
                        // 发送剩余数据
                        sendChunk()
                    }  // end of use
                } else {
                    result = connection.inputStream.bufferedReader().use { it.readText() }
                }
            } else {
                val errorReader = BufferedReader(InputStreamReader(connection.errorStream, "UTF-8"))
                val errorText = errorReader.readText()
                // JSONObject.quote escapes the message, so a status such as 500 with any body
                // still yields valid JSON with code HTTP_ERROR.
                errorJson = "{\"error\": {\"code\": \"HTTP_ERROR\", \"message\": ${JSONObject.quote("API请求失败 (状态码: ${connection.responseCode}): $errorText")}}}"
                errorReader.close()
            }

        } catch (e: Exception) {
            // Coroutine cancellation arrives as this exception type and produces no error JSON.
            if (e !is CancellationException) {
                errorJson = "{\"error\": {\"code\": \"NETWORK_ERROR\", \"message\": ${JSONObject.quote("发生网络异常: ${e.message}")}}}"
            }
        } finally {
            connection?.disconnect()
        }

        if (errorJson != null) {
            // 将错误信息与 usage 数据合并为一个 JSON 对象
            if (result != null && result.contains("\"usage\"")) {
                try {
                    // Strips one outer brace pair from each object and joins them. For example,
                    // {"error":{...}} and {"usage":{...}} become {"error":{...},"usage":{...}}.
                    errorJson = "{" + errorJson.trim().removePrefix("{").removeSuffix("}") + "," +
                            result.trim().removePrefix("{").removeSuffix("}") + "}"
                } catch (e: Exception) {
                }
            }
            if (isStreaming) {
                onDataChunk(listOf(errorJson))
                return null
            }
            return errorJson
        }
        return result
    }

    fun startAiChatRequest(
        requestJsonString: String,
        token: String?,
        isStreaming: Boolean,
        onDataChunk: (List<String>) -> Unit,
        onComplete: (String?) -> Unit
    ) {
        currentJob?.cancel()
        resetStopTimer()

        val updatedNotification = createNotification("kido正在卖力打灰中...")
        notificationManager.notify(1, updatedNotification)

        currentJob = serviceScope.launch {
            var finalUsageJson: String? = null
            try {
                // The timeout lets the system drop the lock even if release is never reached.
                wakeLock?.acquire(10 * 60 * 1000L /*10 minutes*/)
                finalUsageJson = executeAiRequest(requestJsonString, token, isStreaming, onDataChunk)
            } finally {
                // NonCancellable 上下文中的 isActive 恒为 true，需在切换前记录本任务状态
                val jobActive = isActive
                // Cleanup finishes even for a cancelled job, and these callbacks run on an IO
                // thread, not the main thread.
                withContext(NonCancellable) {
                    // Only a job that was not cancelled updates the notification, re-arms the stop
                    // timer and calls onComplete. After a streaming error, onComplete receives
                    // null.
                    if (jobActive) {
                        updateAndRemoveNotification()
                        resetStopTimer()
                        onComplete(finalUsageJson)
                    } else {
                        Log.d("AiChatService", "Job was cancelled, skipping onComplete callback for startAiChatRequest.")
                    }
                    // Releasing a wake lock that is not held throws, and the lock may already have
                    // timed out.
                    if (wakeLock?.isHeld == true) {
                        wakeLock?.release()
                    }
                }
            }
        }
    }

    /**
     * Called at request start and at completion, so the service stops itself 60 s after the later
     * of the two unless it is re-armed.
     */
    private fun resetStopTimer() {
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, 60000L) // 1分钟（60秒）
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        // 释放 WakeLock
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        // Drops any pending stopSelf so none runs after destruction.
        handler.removeCallbacks(stopRunnable)
    }
}
