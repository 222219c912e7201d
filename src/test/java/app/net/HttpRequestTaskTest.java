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

public class HttpRequestTaskTest extends SdkTest {
    private ScriptedServer local;

    @Before
    public void start() throws Exception {
        startSdk();
        local = new ScriptedServer();
    }

    @After
    public void stop() {
        local.stop();
    }

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");
        return params;
    }

    private AdServer.Request run(HttpRequestTask task, Recorder cb) {
        task.execute(params());
        waitFor(() -> cb.done);
        return local.requests.get(local.requests.size() - 1);
    }

    @Test
    public void postSendsAFormAndParsesTheAnswer() throws Exception {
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
    public void getSendsTheParamsAsTheQuery() {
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
        assertEquals("null", sent.form.get("location"));
    }

    @Test
    public void httpErrorsAndRefusedConnectionsGiveTheirStatus() throws Exception {
        local.setAnswer(404, "");
        Recorder notFound = new Recorder();
        run(new SimpleHttpTask(notFound).get(local.url("/missing")), notFound);
        assertEquals(404, notFound.code);
        assertEquals("404OK", notFound.msg);
        assertNull(notFound.data);

        Recorder refused = new Recorder();
        new SimpleHttpTask(refused).post("http://127.0.0.1:" + closedPort() + "/x").execute(params());
        waitFor(() -> refused.done);
        assertEquals(0, refused.code);
        assertNotNull(refused.msg);
        assertNull(refused.data);
    }
}
