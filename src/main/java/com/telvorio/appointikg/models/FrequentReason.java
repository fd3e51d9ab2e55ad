/*
 * Pairs a key with a reason text as a two-field mutable record with plain accessors.
 */
package com.telvorio.appointikg.models;

public class FrequentReason {
    private String mReasonKey;
    private String mReason;

    /**
     * Both fields stay null until set. The two-argument constructor takes the key first, then the
     * text.
     */
    public FrequentReason() {
    }

    public FrequentReason(String mReasonKey, String mReason) {
        this.mReasonKey = mReasonKey;
        this.mReason = mReason;
    }

    public String getReasonKey() {
        return mReasonKey;
    }

    public void setReasonKey(String mReasonKey) {
        this.mReasonKey = mReasonKey;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }
}
