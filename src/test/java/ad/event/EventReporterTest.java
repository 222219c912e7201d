/*
 * Exercises EventReporter end to end against the test server. Each reported event is first stored
 * as an EventLog row, then POSTed as a signed form to the events path. SHOW and CLICK also send a
 * GET to every URL in the ad's showUrls or clickUrls. Rows are read back through the same xUtils
 * database config EventStore uses. Further tests cover retrying against a server that always
 * answers 500, the one-off reportUrl ping, and rewriting a stored row.
 */
package ad.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AppConfig;
import app.net.ApiUrls;

import adserver.AdServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.xutils.DbManager;
import org.xutils.x;

import sdk.dsp.core.ad.model.AdData;
import sdk.dsp.core.ad.store.EventStore;
import sdk.dsp.core.util.sign.SignUtil;
import support.ScriptedServer;
import support.SdkTest;

public class EventReporterTest extends SdkTest {
    private DbManager db;

    @Before
    public void start() throws Exception {
        startSdk();
        // Using EventStore's own DaoConfig reaches the very database the reporter writes to.
        db = x.getDb(EventStore.getInstance().daoConfig);
    }

    private static AdData ad() {
        AdData ad = new AdData();
        ad.tradeId = "trade1";
        ad.platformAdId = "ad1";
        ad.adItemId = "item1";
        ad.adType = "splash";
        ad.showUrls = new String[] {ApiUrls.BASE_URL + "/track/show1", ApiUrls.BASE_URL + "/track/show2"};
        ad.clickUrls = new String[] {ApiUrls.BASE_URL + "/track/click1"};
        return ad;
    }

    private EventLog lastRow() throws Exception {
        // Ordering by id descending makes findFirst return the newest row, which is the one just
        // stored.
        return db.selector(EventLog.class).orderBy("id", true).findFirst();
    }

    private long pings() {
        // Counts every request under /track/, so it covers show pings, click pings and direct URL
        // pings alike.
        return server.requests.stream().filter(r -> r.path.startsWith("/track/")).count();
    }

    @Test
    public void showIsStoredSentSignedAndPingsTheShowUrls() throws Exception {
        // Comparing against the count taken beforehand keeps the check valid whether or not the
        // table already holds rows.
        long rows = db.selector(EventLog.class).count();
        EventReporter.reportEvent(ad(), EventReporter.SHOW);

        assertEquals(rows + 1, db.selector(EventLog.class).count());
        EventLog row = lastRow();
        assertEquals(EventReporter.SHOW, row.event);
        // With plain reportEvent, the message defaults to the event name itself.
        assertEquals(EventReporter.SHOW, row.message);
        assertEquals("trade1", row.tradeId);
        assertEquals("9001", row.platformId);
        assertEquals(AppConfig.sdkVersion, row.sdkVersion);

        // The events POST and both show pings run asynchronously, so the test polls until all
        // three have arrived.
        waitFor(() -> requests(AdServer.EVENTS_PATH).size() == 1 && pings() == 2);
        AdServer.Request sent = requests(AdServer.EVENTS_PATH).get(0);
        assertEquals("POST", sent.method);
        Map<String, String> form = new HashMap<>(sent.form);
        // sign is removed before recomputing because it is not part of the signed text. The other
        // nine fields are signed sorted with empty values skipped, unlike the init query.
        String sign = form.remove("sign");
        assertEquals(9, form.size());
        assertEquals("item1", form.get("ad_item_id"));
        assertEquals(String.valueOf(row.times), form.get("times"));
        assertEquals(SignUtil.sign(SignUtil.join(SignUtil.buildPairs(form, true, true))), sign);

        // The counts are checked again after settle(), so a duplicate ping or a second send would
        // fail here.
        settle();
        assertEquals(1, requests("/track/show1").size());
        assertEquals(1, requests("/track/show2").size());
        assertEquals(2, pings());
    }

    @Test
    public void clickWithMessagePingsTheClickUrls() throws Exception {
        EventReporter.reportEventWithMessage(ad(), EventReporter.CLICK, "m");

        assertEquals("m", lastRow().message);
        waitFor(() -> requests(AdServer.EVENTS_PATH).size() == 1 && pings() == 1);
        assertEquals("m", requests(AdServer.EVENTS_PATH).get(0).form.get("message"));
        assertEquals(1, requests("/track/click1").size());
    }

    @Test
    public void otherEventsAndMissingUrlsPingNothing() {
        AdData noUrls = ad();
        noUrls.showUrls = null;
        noUrls.clickUrls = new String[0];

        // Four calls: an ERROR via sendEvent, SHOW and CLICK on an ad whose URL arrays are null
        // and empty, and SHOW with a null ad. The wait expects three event POSTs, and none of the
        // calls may reach /track/.
        EventReporter.sendEvent(ad(), EventReporter.ERROR, "e");
        EventReporter.reportEvent(noUrls, EventReporter.SHOW);
        EventReporter.reportEvent(noUrls, EventReporter.CLICK);
        EventReporter.reportEvent(null, EventReporter.SHOW);

        waitFor(() -> requests(AdServer.EVENTS_PATH).size() == 3);
        settle();
        assertEquals(0, pings());
    }

    @Test
    public void aFailedSendIsTriedAgainWhileRetriesLast() throws Exception {
        ScriptedServer failing = new ScriptedServer();
        failing.setAnswer(500, "");
        useProxy(failing.proxyPort());
        // The sender is built and queued directly, bypassing reportEvent.
        EventSender sender = new EventSender(new EventLog(ad(), EventReporter.ERROR, "e"));

        EventReporter.getInstance().enqueue(sender);
        waitFor(() -> sender.stopped);
        // Exactly three attempts reach the failing server before the sender stops.
        assertEquals(3, failing.requests.size());
        failing.stop();
    }

    @Test
    public void reportUrlGetsTheUrlOnce() {
        // The URL is fetched as given: the server sees a GET with id=1 in its query, and the
        // recheck after settle() shows it went out once.
        EventReporter.reportUrl(ApiUrls.BASE_URL + "/track/ping?id=1");

        waitFor(() -> pings() == 1);
        AdServer.Request ping = requests("/track/ping").get(0);
        assertEquals("GET", ping.method);
        assertEquals("1", ping.query.get("id"));
        settle();
        assertEquals(1, pings());
    }

    @Test
    public void updateInStoreRewritesTheRow() throws Exception {
        EventLog log = new EventLog(ad(), EventReporter.OTHER, "before");
        // Constructing an EventLog already saves it, so dbId is set before any explicit save.
        assertTrue(log.dbId > 0);

        log.setMessage("after");
        // Reading back by the same dbId shows the existing row was rewritten, not a new one
        // inserted.
        log.updateInStore();
        assertEquals("after", db.findById(EventLog.class, log.dbId).message);
    }
}
