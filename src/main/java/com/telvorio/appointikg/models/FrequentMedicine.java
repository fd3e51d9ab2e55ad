/*
 * Pairs a key with a medicine name as a two-field mutable record, with no validation in any
 * accessor.
 */
package com.telvorio.appointikg.models;

public class FrequentMedicine {
    private String mMedicineKey;
    private String mMedicine;

    /**
     * The empty constructor leaves both the key and the name null until set.
     */
    public FrequentMedicine() {
    }

    public FrequentMedicine(String mMedicineKey, String mMedicine) {
        this.mMedicineKey = mMedicineKey;
        this.mMedicine = mMedicine;
    }

    public String getMedicineKey() {
        return mMedicineKey;
    }

    public void setMedicineKey(String mMedicineKey) {
        this.mMedicineKey = mMedicineKey;
    }

    public String getMedicine() {
        return mMedicine;
    }

    public void setMedicine(String mMedicine) {
        this.mMedicine = mMedicine;
    }
}
