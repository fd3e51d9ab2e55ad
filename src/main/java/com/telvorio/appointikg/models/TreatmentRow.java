/*
 * Stores one treatment line as a name, an int quantity and a double cost, with no total computed
 * and no check that quantity or cost is positive.
 */
package com.telvorio.appointikg.models;

public class TreatmentRow {
    private String mTreatment;
    private int mQuantity;
    private double mTreatmentCost;

    public TreatmentRow() {
    }

    public TreatmentRow(String treatment, int quantity, double treatmentCost) {
        this.mTreatment = treatment;
        this.mQuantity = quantity;
        this.mTreatmentCost = treatmentCost;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public void setTreatment(String treatment) {
        this.mTreatment = treatment;
    }

    /**
     * JavaBeans naming gives this pair the property treatmentQuantity, even though the field is
     * mQuantity.
     */
    public int getTreatmentQuantity() {
        return mQuantity;
    }

    public void setTreatmentQuantity(int quantity) {
        this.mQuantity = quantity;
    }

    public double getTreatmentCost() {
        return mTreatmentCost;
    }

    public void setTreatmentCost(double treatmentCost) {
        this.mTreatmentCost = treatmentCost;
    }
}
