package com.pelvino.tritonsdk;

/**
 * Details of one received push notification. Fields have no defaults: strings start null and when
 * starts at 0.
 */
public class MOCA_FCM_INFO {
    
    // user contact number
    public String fromContactNo;

    public String toContactNo;

    // group id
    public String gid;

    // fcm type 
    public String type;

    // fcm call id
    public String callId;

    // fcm received on
    public long when;

    // fcm user action
    public String userActionStatus;

    // push notification payload
    public String payload;

    @Override
    public String toString() {
        return "";
    }
}
