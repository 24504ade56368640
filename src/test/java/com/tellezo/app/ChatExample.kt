/*
 * Sends one real chat request outside the app: it builds and binds the service, builds a
 * one-message JSON body from system properties, prints every chunk and the final result, and waits
 * up to 120 s.
 */
package com.tellezo.app

import android.content.Intent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// 示例：做应用自己那一部分——绑定 AiChatService，发送命令行给出的一条聊天请求并打印回复。
// 运行：mvn -B test -Dtest=ChatExample -Daichat.proxy.url=... -Daichat.message=... -Daichat.stream=true -Daichat.token=...
@RunWith(RobolectricTestRunner::class)
class ChatExample {

    @Test
    fun chat() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AiChatService::class.java)
        // The service is built with an explicit intent aimed at AiChatService, and that same
        // intent is passed to onBind.
        val binder = Robolectric.buildService(AiChatService::class.java, intent).create().get().onBind(intent)
        val service = (binder as AiChatService.LocalBinder).getService()

        // The stream flag goes both into the JSON body and into the startAiChatRequest argument,
        // so the two always agree.
        val stream = System.getProperty("aichat.stream", "false").toBoolean()
        val request = JSONObject()
            .put("stream", stream)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", System.getProperty("aichat.message", "你好"))))
        val done = CountDownLatch(1)
        // The token is null when the property is unset.
        service.startAiChatRequest(request.toString(), System.getProperty("aichat.token"), stream,
            { chunk -> println("数据块: $chunk") },
            { result -> println("完成: $result"); done.countDown() })
        // A timeout only prints a message, so the test still passes.
        if (!done.await(120, TimeUnit.SECONDS)) println("等待 120 秒仍未完成")
    }
}
