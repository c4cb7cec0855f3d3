/**
 * Mutable holder of charge settings (text for a free case and a charged case, a count and unit
 * price, an enabled flag, retry values and a timestamp), each read and written through a getter
 * and setter that store values with no checks. toString renders the text, count and price fields
 * as labelled lines.
 */
public final class ChargeInfo {
    /**
     * The string fields start as empty strings, so their getters return non-null values until a
     * setter stores null.
     */
    private String freeNumber = "";
    private String freeContent = "";
    private String chargeNumber = "";
    private String chargeContent = "";
    private String chargePrompt = "";
    /**
     * The numeric and flag fields default to 0 and false until set, and nothing here limits their
     * range, so a negative price or count is kept as given.
     */
    private int chargeCount;
    private int unitPrice;
    private boolean enabled;
    /**
     * The retry counter and its limit are plain stored values; no method of this class increments
     * or compares them.
     */
    private int retryCount = 0;
    private int retryLimit = 0;
    /**
     * Stored and returned unchanged; no method of this class reads the clock.
     */
    private long timestamp;

    public final int getChargeCount() {
        return this.chargeCount;
    }

    public final String getChargeContent() {
        return this.chargeContent;
    }

    public final String getChargeNumber() {
        return this.chargeNumber;
    }

    public final int getUnitPrice() {
        return this.unitPrice;
    }

    public final String getFreeContent() {
        return this.freeContent;
    }

    public final String getFreeNumber() {
        return this.freeNumber;
    }

    public final String getChargePrompt() {
        return this.chargePrompt;
    }

    public final void setFreeNumber(String freeNumber) {
        this.freeNumber = freeNumber;
    }

    public final void setFreeContent(String freeContent) {
        this.freeContent = freeContent;
    }

    public final void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public final void setChargeNumber(String chargeNumber) {
        this.chargeNumber = chargeNumber;
    }

    public final void setChargeContent(String chargeContent) {
        this.chargeContent = chargeContent;
    }

    public final void setChargeCount(int chargeCount) {
        this.chargeCount = chargeCount;
    }

    public final void setChargePrompt(String chargePrompt) {
        this.chargePrompt = chargePrompt;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryLimit() {
        return this.retryLimit;
    }

    public final void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds seven lines, each a fixed label followed by one field value and a newline, with an
     * extra newline after the last. The enabled flag, the retry fields and the timestamp are left
     * out. Each label gets its own StringBuffer, which is appended to the result as a string.
     */
    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer stringBuffer3 = new StringBuffer("\u514d\u8d39\u53f7\u7801:");
        // StringBuffer.append writes a null string as the text null, so a field that a setter set
        // to null still prints.
        stringBuffer.append(stringBuffer3.append(this.freeNumber).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u514d\u8d39\u5185\u5bb9:");
        stringBuffer.append(stringBuffer3.append(this.freeContent).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u6536\u8d39\u53f7\u7801:");
        stringBuffer.append(stringBuffer3.append(this.chargeNumber).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u6536\u8d39\u5185\u5bb9:");
        stringBuffer.append(stringBuffer3.append(this.chargeContent).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u6536\u8d39\u6761\u6570:");
        // Int fields are appended as decimal text, so a count of 0 prints as 0 rather than being
        // skipped.
        stringBuffer.append(stringBuffer3.append(this.chargeCount).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u6536\u8d39\u5355\u4ef7:");
        stringBuffer.append(stringBuffer3.append(this.unitPrice).append("\n").toString());
        stringBuffer3 = new StringBuffer("\u6536\u8d39\u63d0\u793a\u8bed:");
        stringBuffer.append(stringBuffer3.append(this.chargePrompt).append("\n\n").toString());
        return stringBuffer.toString();
    }
}
