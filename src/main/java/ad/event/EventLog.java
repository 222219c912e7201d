/*
 * Records one ad event as a row of the event_log table and turns it into a signed parameter map
 * for upload. The AdData constructor copies the SDK version and platform id from AppConfig's
 * static fields and the trade, ad and item ids and ad type from the ad. It then stamps the current
 * time and a random UUID and saves the instance through the EventStore singleton, so building an
 * instance also persists it. toMap is read later to post the event, and updateInStore writes
 * changed fields back to the same store.
 */
package ad.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.config.AppConfig;
import sdk.dsp.core.ad.store.EventStore;
import sdk.dsp.core.ad.model.AdData;
import sdk.dsp.core.util.sign.SignUtil;

@Table(name="event_log")
public class EventLog implements Serializable {
    /**
     * Row key generated by the database, as the column is marked isId and autoGen; the Java field
     * starts at 0.
     */
    @Column(name = "id", isId = true, autoGen = true)
    public int dbId;
    @Column(name = "guid")
    public String guid;
    @Column(name = "sjm_id")
    public String platformId;
    @Column(name = "sjm_ad_id")
    public String platformAdId;
    @Column(name = "ad_item_id")
    public String adItemId;
    @Column(name = "sdk_version")
    public String sdkVersion;
    @Column(name = "ad_type")
    public String adType;
    @Column(name = "event")
    public String event;
    @Column(name = "times")
    public long times;
    @Column(name = "message")
    public String message;
    @Column(name = "trade_id")
    public String tradeId;

    public EventLog() {

    }

    /**
     * adData is read without a null check, so a null ad makes this throw before anything is saved;
     * event and msg may be null and are stored as given.
     */
    public EventLog(AdData adData, String event, String msg) {
        setSdkVersion(AppConfig.sdkVersion);
        setPlatformId(AppConfig.platformId);
        setTradeId(adData.tradeId);
        setPlatformAdId(adData.platformAdId);
        setAdItemId(adData.adItemId);
        setAdType(adData.adType);
        setEvent(event);
        setMessage(msg);
        setTimes(System.currentTimeMillis());
        // A fresh random UUID per instance keeps two events with identical fields distinguishable.
        setGuid(UUID.randomUUID().toString());
        // Saving comes last so the stored row already holds every field set above.
        saveToStore();
    }

    private void saveToStore() {
        EventStore.getInstance().save(this);
    }

    public void setDbId(int id) {
        this.dbId = id;
    }

    public String getAdType() {
        return this.adType;
    }

    public String getEvent() {
        return this.event;
    }

    public String getGuid() {
        return this.guid;
    }

    public int getDbId() {
        return this.dbId;
    }

    public void setSdkVersion(String version) {
        this.sdkVersion = version;
    }

    public Map<String, String> toMap() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("sjm_id", getPlatformId());
        m.put("sjm_ad_id", getPlatformAdId());
        m.put("ad_item_id", getAdItemId());
        m.put("sdk_version", getSdkVersion());
        m.put("ad_type", getAdType());
        m.put("event", getEvent());
        m.put("message", getMessage());
        m.put("trade_id", getTradeId());
        // Concatenating with an empty string turns the long into its decimal text, so times 1500
        // becomes "1500".
        m.put("times", "" + getTimes());

        // The signature input is built from the nine entries above; guid and dbId are not in the
        // map and so are not signed.
        List<String> pairs = SignUtil.buildPairs(m, true, true);
        String raw = SignUtil.join(pairs);
        String sign = SignUtil.sign(raw);
        // The sign entry is added only after signing, so it is never part of its own input.
        m.put("sign", sign);
        return m;
    }

    public void setPlatformAdId(String id) {
        this.platformAdId = id;
    }

    public void setPlatformId(String id) {
        this.platformId = id;
    }

    public String getTradeId() {
        return this.tradeId;
    }

    public String getPlatformAdId() {
        return this.platformAdId;
    }

    public String getPlatformId() {
        return this.platformId;
    }

    public void updateInStore() {
        EventStore.getInstance().update(this);
    }

    public void setTradeId(String id) {
        this.tradeId = id;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public long getTimes() {
        return this.times;
    }

    public void setAdItemId(String id) {
        this.adItemId = id;
    }

    public void setTimes(long times) {
        this.times = times;
    }

    public String getAdItemId() {
        return this.adItemId;
    }

    @Override
    public String toString() {
        return "====";
    }
}
