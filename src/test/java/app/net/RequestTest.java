/*
 * Runs both HTTP paths against a ScriptedServer whose status and body each test sets. With
 * RequestBuilder, a GET carries the params, device fields and a sign in its query, while POST and
 * PUT send a form and leave the query empty. SimpleHttpTask and SignedHttpTask send the same
 * params as a form or as a query. Each path's handling of HTTP errors, bodies that are not JSON
 * and refused connections is checked through a Recorder.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.Recorder;
import support.ScriptedServer;
import support.SdkTest;

/**
 * The two ways to call a URL: RequestBuilder on xUtils, and the HttpRequestTask family.
 */
public class RequestTest extends SdkTest {
    private ScriptedServer local;

    @Before
    public void start() throws Exception {
        startSdk();
        // A fresh server for each test, stopped in stop(), so an answer set in one test cannot
        // leak into another.
        local = new ScriptedServer();
    }

    @After
    public void stop() {
        local.stop();
    }

    /**
     * A single a=1 pair that is easy to find again in the query or the form.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");
        return params;
    }

    @Test
    public void builderSendsGetPostAndPutParamsAndParsesTheAnswer() throws Exception {
        local.setAnswer(200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"x\":1}}");
        Recorder get = new Recorder();
        new RequestBuilder(get).setTimeout(3000).get(local.url("/get"), params());
        waitFor(() -> get.done);

        AdServer.Request sent = local.requests.get(0);
        assertEquals("GET", sent.method);
        assertEquals("1", sent.query.get("a"));
        // androidid was never passed in; the builder adds device fields to the GET query itself.
        assertEquals("a1b2c3d4", sent.query.get("androidid"));
        assertTrue(sent.query.containsKey("sign"));
        assertEquals(200, get.code);
        assertEquals("ok", get.msg);
        assertEquals(1, get.data.getInt("x"));
        // The builder passes "" as the last callback argument, whereas the task path passes null.
        assertEquals("", get.message);

        for (String method : new String[] {"POST", "PUT"}) {
            Recorder cb = new Recorder();
            RequestBuilder builder = new RequestBuilder(cb);
            if (method.equals("POST")) {
                builder.post(local.url("/body"), params());
            } else {
                builder.put(local.url("/body"), params());
            }
            waitFor(() -> cb.done);
            // Earlier requests stay in the list, so the last entry is this loop's request.
            sent = local.requests.get(local.requests.size() - 1);
            assertEquals(method, sent.method);
            assertEquals("1", sent.form.get("a"));
            // POST and PUT carry the params only in the body, and the query is left empty.
            assertTrue(sent.query.isEmpty());
            assertEquals(200, cb.code);
        }
    }

    @Test
    public void builderFailuresAndOddAnswersReachTheCallback() throws Exception {
        local.setAnswer(500, "");
        Recorder status = new Recorder();
        new RequestBuilder(status).get(local.url("/error"), params());
        waitFor(() -> status.done);
        // A 500 reaches onFailure with an HttpException that carries the status, and with the
        // network-error text as content.
        assertEquals(500, status.failure.getCode());
        assertEquals("网络错误", status.msg);

        Recorder refused = new Recorder();
        new RequestBuilder(refused).post("http://127.0.0.1:" + closedPort() + "/x", params());
        waitFor(() -> refused.done);
        // A refused connection is not an HttpException, so failure stays null and msg holds the
        // other-error text.
        assertNull(refused.failure);
        assertEquals("其他请求错误", refused.msg);

        local.setAnswer(200, "not json");
        Recorder odd = new Recorder();
        new RequestBuilder(odd).post(local.url("/odd"), params());
        waitFor(() -> odd.done);
        // A 200 whose body is not JSON still reaches onResult, with code 0, msg "" and no data.
        assertEquals(0, odd.code);
        assertEquals("", odd.msg);
        assertNull(odd.data);
    }

    /**
     * Starts the task with the a=1 params, waits for the callback, and returns the newest request
     * the server saw.
     */
    private AdServer.Request run(HttpRequestTask task, Recorder cb) {
        task.execute(params());
        waitFor(() -> cb.done);
        return local.requests.get(local.requests.size() - 1);
    }

    @Test
    public void taskPostSendsAFormAndParsesTheAnswer() throws Exception {
        // The task path reads its msg from the status field, where the builder reads msg.
        local.setAnswer(200, "{\"code\":200,\"status\":\"ok\",\"data\":{\"x\":1}}");
        Recorder cb = new Recorder();
        AdServer.Request sent = run(new SimpleHttpTask(cb).post(local.url("/task")), cb);

        assertEquals("POST", sent.method);
        assertEquals("1", sent.form.get("a"));
        assertEquals(200, cb.code);
        assertEquals("ok", cb.msg);
        assertEquals(1, cb.data.getInt("x"));
        assertNull(cb.message);
    }

    @Test
    public void taskGetSendsTheParamsAsTheQuery() {
        Recorder cb = new Recorder();
        AdServer.Request sent = run(new SimpleHttpTask(cb).get(local.url("/task")), cb);

        assertEquals("GET", sent.method);
        assertEquals("1", sent.query.get("a"));
    }

    @Test
    public void signedTaskAddsAppAndLocationParams() {
        Recorder cb = new Recorder();
        AdServer.Request sent = run(new SignedHttpTask(cb).post(local.url("/task")), cb);

        assertEquals("1", sent.form.get("a"));
        assertEquals("9001", sent.form.get("sjm_id"));
        assertEquals("2.0", sent.form.get("app_version"));
        assertTrue(sent.form.containsKey("sdk_version"));
        // The signed task adds the app-identity and location maps. Without a location permission,
        // location is the text "null".
        assertEquals("null", sent.form.get("location"));
    }

    @Test
    public void taskHttpErrorsOddAnswersAndRefusedConnectionsGiveTheirStatus() throws Exception {
        local.setAnswer(404, "");
        Recorder notFound = new Recorder();
        run(new SimpleHttpTask(notFound).get(local.url("/missing")), notFound);
        assertEquals(404, notFound.code);
        // For an HTTP error, the task reports the status code, a msg built from the code (here
        // 404OK), and no data.
        assertEquals("404OK", notFound.msg);
        assertNull(notFound.data);

        local.setAnswer(200, "not json");
        Recorder odd = new Recorder();
        run(new SimpleHttpTask(odd).get(local.url("/odd")), odd);
        assertEquals(0, odd.code);
        assertNull(odd.data);

        Recorder refused = new Recorder();
        // This case calls execute directly, since run would read a server request that never
        // arrives.
        new SimpleHttpTask(refused).post("http://127.0.0.1:" + closedPort() + "/x").execute(params());
        waitFor(() -> refused.done);
        assertEquals(0, refused.code);
        // Only non-null is checked, because the text comes from the connection error.
        assertNotNull(refused.msg);
        assertNull(refused.data);
    }
}
