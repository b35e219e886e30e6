package com.pelvino.tritonsdk;

public class MOCA_DEVICE_INFO {

    // device id
    public String id;

    protected String deviceKey;

    // device name
    public String name;

    // whether this is the current user's device
    public boolean isSelf;

    // last updated timestamp
    public long when;

    protected MOCA_DEVICE_INFO(String id, String key, String name) {
        this.id = id;
        this.deviceKey = key;
        this.name = name;
        // Requires MocaImpl.account and its email to be non-null. The device counts as our own
        // when its key equals the logged-in email.
        this.isSelf = MocaImpl.account.email.equals(key);
        // Stamped with local time at construction, not taken from the server.
        this.when = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "";
    }
}
