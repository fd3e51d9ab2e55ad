/*
 * Pairs a key and a treatment name with a cost, as a mutable record with plain accessors and no
 * checks.
 */
package com.telvorio.appointikg.models;

public class FrequentTreatment {
    private String mTreatmentKey;
    private String mTreatment;
    /**
     * The cost is a double that starts at 0.0 under the empty constructor, so an unset cost reads
     * as zero. No currency is stored with it.
     */
    private double mTreatmentCost;

    public FrequentTreatment() {
    }

    /**
     * The key comes before the name. Both are Strings, so swapping them still compiles.
     */
    public FrequentTreatment(String mTreatmentKey, String mTreatment, double mTreatmentCost) {
        this.mTreatmentKey = mTreatmentKey;
        this.mTreatment = mTreatment;
        this.mTreatmentCost = mTreatmentCost;
    }

    public String getTreatmentKey() {
        return mTreatmentKey;
    }

    public void setTreatmentKey(String mTreatmentKey) {
        this.mTreatmentKey = mTreatmentKey;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public void setTreatment(String mTreatment) {
        this.mTreatment = mTreatment;
    }

    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    public void setTreatmentCost(double mTreatmentCost) {
        this.mTreatmentCost = mTreatmentCost;
    }
}
