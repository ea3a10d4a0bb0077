// Stand-in for the pay-check server that HomeFragment asks, on the JDK's own HTTP server. A billing stand-in:
// it answers every check unpaid. The Start launcher runs it and points the app at it through http.proxyHost/Port.
package paycheck

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object PayCheckServer {
    fun start(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context / catches every path and method, not only the pay-check URL.
        createContext("/") { exchange ->
            val body = """{"status":"unpaid"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
}
