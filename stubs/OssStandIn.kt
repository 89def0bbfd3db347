/*
 * Stand-in for the Alibaba Cloud OSS server, which can't be reached here; used by the tests and the start example.
 * It holds one access key pair and a folder. Clients reach it as their HTTPS proxy: it accepts CONNECT, then speaks
 * TLS on that connection with its own certificate (oss-stand-in.p12 beside this file) for the bucket's host and
 * the endpoint's, which the SDK checks.
 * PUT of an object checks the request's V1 signature and stores the body in <folder>/<bucket>/<key>; a wrong key id
 * or signature gets 403 with OSS's XML error body. GET serves a stored object, 404 when absent.
 */
package stubs

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class OssStandIn(private val accessKeyId: String, private val accessKeySecret: String, val folder: File) {

    /** Requests served, CONNECTs left out. */
    val requests = AtomicInteger()

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    private val tls = SSLContext.getInstance("TLS").apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance("PKCS12").apply { KEYSTORE.inputStream().use { load(it, PASSWORD) } }, PASSWORD)
        init(keys.keyManagers, null, null)
    }.socketFactory

    private class Request(val method: String, val path: String, val headers: Map<String, String>)

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    /**
     * The host's part, as Android's own HTTPS stack would do it: sends this JVM's HTTPS through the stand-in,
     * trusts its certificate and checks host names against certificates (the JVM's default verifier refuses all).
     */
    fun routeThisJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.localPort.toString())
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE)
    }

    private fun serve(socket: Socket) = socket.use {
        val connect = readHead(socket.getInputStream()) ?: return
        if (connect.method != "CONNECT") return reply(socket.getOutputStream(), 405, "text/plain", "CONNECT only")
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val ssl = tls.createSocket(socket, null, socket.port, false) as SSLSocket
        ssl.useClientMode = false
        ssl.use {
            val input = BufferedInputStream(ssl.inputStream)
            while (true) respond(readHead(input) ?: break, input, ssl.outputStream)
        }
    }

    private fun respond(request: Request, input: InputStream, out: OutputStream) {
        requests.incrementAndGet()
        val body = input.readNBytes(request.headers["content-length"]?.toInt() ?: 0)
        val bucket = request.headers["host"].orEmpty().substringBefore('.')
        val key = URLDecoder.decode(request.path.substringBefore('?').removePrefix("/"), "UTF-8")
        val file = File(folder, "$bucket/$key")
        when (request.method) {
            "PUT" -> {
                val error = signatureError(request, "/$bucket/$key")
                if (error != null) return reply(out, 403, "application/xml", errorXml(error, bucket))
                file.parentFile.mkdirs()
                file.writeBytes(body)
                reply(out, 200, "text/plain", "")
            }
            "GET" -> if (file.isFile) reply(out, 200, "image/jpeg", file.readBytes())
                else reply(out, 404, "application/xml", errorXml("NoSuchKey", bucket))
            else -> reply(out, 405, "text/plain", "")
        }
    }

    /** OSS's V1 signature: "OSS <id>:" + Base64(HMAC-SHA1(secret, verb, Content-MD5, Content-Type, Date, x-oss- headers, resource)). */
    private fun signatureError(request: Request, resource: String): String? {
        val headers = request.headers
        val (id, signature) = headers["authorization"].orEmpty().removePrefix("OSS ").split(':', limit = 2) + ""
        if (id != accessKeyId) return "InvalidAccessKeyId"
        val ossHeaders = headers.filterKeys { it.startsWith("x-oss-") }.toSortedMap().map { "${it.key}:${it.value}\n" }
        val toSign = listOf(request.method, headers["content-md5"], headers["content-type"], headers["date"])
            .joinToString("\n") { it.orEmpty() } + "\n" + ossHeaders.joinToString("") + resource
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(accessKeySecret.toByteArray(), "HmacSHA1")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
        return if (signature == expected) null else "SignatureDoesNotMatch"
    }

    private fun errorXml(code: String, bucket: String) = """<?xml version="1.0" encoding="UTF-8"?>
        |<Error><Code>$code</Code><Message>$code</Message><RequestId>${requests.get()}</RequestId><HostId>$bucket.$HOST</HostId></Error>""".trimMargin()

    private fun reply(out: OutputStream, status: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        out.write("HTTP/1.1 $status ${if (status < 300) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray())
        out.write(bytes)
        out.flush()
    }

    /** Reads a request line and its headers, byte by byte so that nothing after them is taken; null at the end. */
    private fun readHead(input: InputStream): Request? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append((input.read().takeIf { it >= 0 } ?: return null).toChar())
        val lines = head.trim().split("\r\n")
        val (method, path) = lines[0].split(' ')
        val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        return Request(method, path, headers)
    }

    companion object {
        const val HOST = "oss-cn-hangzhou.aliyuncs.com"
        val KEYSTORE = File("stubs/oss-stand-in.p12")
        private val PASSWORD = "changeit".toCharArray()
    }
}
