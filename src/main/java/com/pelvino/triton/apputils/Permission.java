/*
 * Each constant pairs an Android permission name with a label and a purpose phrase. The label and
 * purpose are used only to build the denied and rationale texts through
 * LanguageManager.formatString. Storage, Calendar and Contacts each have a read and a write
 * constant that share one label, so each pair gets the same denied text.
 */
package com.pelvino.triton.apputils;

import android.Manifest;

/**
 * The runtime permissions the app asks for, each with the texts shown when it is missing.
 */
public enum Permission {
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, "Location", "share and show locations"),
    CAMERA(Manifest.permission.CAMERA, "Camera", "take pictures and make video calls"),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage", "attach files"),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage", "save files"),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO, "Microphone", "make calls and record audio"),
    READ_CALENDAR(Manifest.permission.READ_CALENDAR, "Calendar", "read meeting events"),
    WRITE_CALENDAR(Manifest.permission.WRITE_CALENDAR, "Calendar", "add meetings to the calendar"),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, "Contacts", "find your contacts"),
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS, "Contacts", "save contacts");

    private final String permissionName;
    private final String label;
    private final String purpose;

    Permission(String permissionName, String label, String purpose) {
        this.permissionName = permissionName;
        this.label = label;
        this.purpose = purpose;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getDeniedMessage() {
        // The format puts the label in place of %s, so CAMERA's text is built from "Camera".
        return LanguageManager.formatString("", "%s permission is not granted", label);
    }

    public String getRationale() {
        // The label fills the first %s and the purpose the second. For RECORD_AUDIO that gives
        // "Microphone permission is needed to make calls and record audio".
        return LanguageManager.formatString("", "%s permission is needed to %s", label, purpose);
    }
}
