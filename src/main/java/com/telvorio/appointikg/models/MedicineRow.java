/*
 * Holds one prescription line as plain mutable state: a medicine name, a dosage and a duration
 * each paired with its own unit string, three time-of-day flags, a meal flag and free-text
 * instructions. Values go in through the full constructor or the setters and come back out of the
 * getters unchanged, with no parsing, validation or defaults beyond Java's own.
 */
package com.telvorio.appointikg.models;

public class MedicineRow {

    private String mMedicine;
    private String mDosage;
    private String mDosageUnit;
    /**
     * Dosage and duration are strings, so a value such as "1.5" or an empty string is stored as
     * given and never checked or converted to a number here.
     */
    private String mDuration;
    private String mDurationUnit;
    /**
     * The three time-of-day flags are independent: all can be true or all false, and nothing here
     * ties them to the dosage.
     */
    private boolean mMorning;
    private boolean mAfternoon;
    private boolean mNight;
    private boolean mMealCheck;
    private String mInstr;

    /**
     * An empty row has null strings and all four flags false.
     */
    public MedicineRow() {
    }

    public MedicineRow(String medicine, String dosage, String dosageUnit, String duration, String durationUnit, boolean morning, boolean afternoon, boolean night, boolean mealCheck, String instr) {
        this.mMedicine = medicine;
        this.mDosage = dosage;
        this.mDosageUnit = dosageUnit;
        this.mDuration = duration;
        this.mDurationUnit = durationUnit;
        this.mMorning = morning;
        this.mAfternoon = afternoon;
        this.mNight = night;
        this.mMealCheck = mealCheck;
        this.mInstr = instr;
    }

    public String getMedicine() {
        return mMedicine;
    }

    public void setMedicine(String medicine) {
        this.mMedicine = medicine;
    }

    public String getDosage() {
        return mDosage;
    }

    public void setDosage(String dosage) {
        this.mDosage = dosage;
    }

    public String getDosageUnit() {
        return mDosageUnit;
    }

    public void setDosageUnit(String dosageUnit) {
        this.mDosageUnit = dosageUnit;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public String getDurationUnit() {
        return mDurationUnit;
    }

    public void setDurationUnit(String durationUnit) {
        this.mDurationUnit = durationUnit;
    }

    /**
     * JavaBeans introspection accepts a get prefix on a boolean, so this pair still forms the
     * property morning; afternoon, night and mealCheck follow the same pattern.
     */
    public boolean getMorning() {
        return mMorning;
    }

    public void setMorning(boolean morning) {
        this.mMorning = morning;
    }

    public boolean getAfternoon() {
        return mAfternoon;
    }

    public void setAfternoon(boolean afternoon) {
        this.mAfternoon = afternoon;
    }

    public boolean getNight() {
        return mNight;
    }

    public void setNight(boolean night) {
        this.mNight = night;
    }

    public boolean getMealCheck() {
        return mMealCheck;
    }

    public void setMealCheck(boolean mealCheck) {
        this.mMealCheck = mealCheck;
    }


    public String getInstr() {
        return mInstr;
    }

    public void setInstr(String instr) {
        this.mInstr = instr;
    }
}
