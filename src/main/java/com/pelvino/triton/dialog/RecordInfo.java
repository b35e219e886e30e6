/*
 * Holds a record's kind, title and summary from the constructor, plus primary and secondary detail
 * strings that setDetails sets together; tertiaryText has no setter and is assigned directly.
 */
package com.pelvino.triton.dialog;

public class RecordInfo {
    public int kind;
    public String title;
    public String summary;

    public String primaryText;
    public String secondaryText;

    public String tertiaryText;

    public RecordInfo(int kind, String title, String summary) {
        this.kind = kind;
        this.title = title;
        this.summary = summary;
    }

    public void setDetails(String primaryText, String secondaryText) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public String toString() {
        return "";
    }
}
