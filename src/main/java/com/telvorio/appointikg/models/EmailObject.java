/*
 * Carries the parts of an outgoing message: its text, a mobile number, and a recipient name and
 * email address, each read and written through plain accessors.
 */
package com.telvorio.appointikg.models;

public class EmailObject {
    private String mMessage;
    private String mMobile;
    private String mToEmailID;
    private String mToName;

    public EmailObject() {
    }

    /**
     * The name comes before the email address here, the reverse of the field order. Both are
     * Strings, so swapping them compiles and stores the name where the address belongs.
     */
    public EmailObject(String mMessage, String mMobile, String mToName, String mToEmailID) {
        this.mMessage = mMessage;
        this.mMobile = mMobile;
        this.mToName = mToName;
        this.mToEmailID = mToEmailID;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    /**
     * Unlike getMessage and getMobile, these recipient accessors keep the m prefix in their names.
     */
    public String getmToEmailID() {
        return mToEmailID;
    }

    public void setmToEmailID(String mToEmailID) {
        this.mToEmailID = mToEmailID;
    }

    public String getmToName() {
        return mToName;
    }

    public void setmToName(String mToName) {
        this.mToName = mToName;
    }
}
