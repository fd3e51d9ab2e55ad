/*
 * Carries one named location record as seven strings: a key, a name, an ID, an address, a link,
 * notes and an image URL. None of them is validated or formatted, and the key and the ID are
 * separate fields that nothing here keeps in step.
 */
package com.telvorio.appointikg.models;

public class OtherLocation {

    private String mLocationKey;
    private String mLocationName;
    private String mLocationID;
    private String mAddress;
    private String mLocationLink;
    private String mNotes;
    private String mImageUrl;

    /**
     * The empty constructor leaves every field null, so each getter can return null until its
     * setter or the full constructor has run.
     */
    public OtherLocation() {
    }

    /**
     * Arguments are assigned in order, and all seven are strings, so swapping locationKey and
     * locationID, or name and address, still compiles.
     */
    public OtherLocation(String locationKey, String locationName, String locationID, String address, String locationLink,
                  String notes, String imageUrl) {
        this.mLocationKey = locationKey;
        this.mLocationName = locationName;
        this.mLocationID = locationID;
        this.mAddress = address;
        this.mLocationLink = locationLink;
        this.mNotes = notes;
        this.mImageUrl = imageUrl;
    }

    public String getLocationKey() {
        return mLocationKey;
    }

    public void setLocationKey(String locationKey) {
        this.mLocationKey = locationKey;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        this.mLocationName = locationName;
    }

    /**
     * Under JavaBeans naming this pair forms the property locationID, keeping the two capitals.
     */
    public String getLocationID() {
        return mLocationID;
    }

    public void setLocationID(String locationID) {
        this.mLocationID = locationID;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getLocationLink() {
        return mLocationLink;
    }

    public void setLocationLink(String locationLink) {
        this.mLocationLink = locationLink;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

}
