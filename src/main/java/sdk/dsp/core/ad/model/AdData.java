/*
 * Plain serializable record of one ad, filled by direct field access.
 */
package sdk.dsp.core.ad.model;

import java.io.Serializable;

/**
 * One ad as the SDK shows and reports it.
 */
public class AdData implements Serializable {
    public String tradeId;
    public String platformAdId;
    public String adItemId;
    public String adType;
    public String imageUrl;
    /**
     * Either URL array may be null or empty, and then no ping is sent, as EventReporterTest
     * checks.
     */
    public String[] showUrls;
    public String[] clickUrls;
    public boolean imageClickDisabled;
}
