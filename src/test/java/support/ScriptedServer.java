/*
 * Extends AdServer so requests are still recorded, but answers every request with one fixed status
 * and body until setAnswer changes them.
 */
package support;

import adserver.AdServer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * A local server that keeps requests as the stand-in does and answers each with the status and
 * body a test sets.
 */
public class ScriptedServer extends AdServer {
    /**
     * volatile so a setAnswer on the test thread is seen by the server's handler threads. The
     * default answer is 200 with an empty body.
     */
    private volatile int status = 200;
    private volatile String body = "";

    public ScriptedServer() throws IOException {
        // Port 0 lets the system choose a free port; url builds addresses from the port actually
        // bound.
        super(0);
    }

    public void setAnswer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    @Override
    protected void answer(HttpExchange exchange, Request request) throws IOException {
        reply(exchange, status, body);
    }
}
