/*
 * Shows a list dialog of a message's links and sends the tapped one to whichever app accepts a
 * VIEW intent for it. setLinks must run before any tap, because it fills both the links list that
 * the click listener indexes by position and the adapter's labels. The two lists stay aligned only
 * because they are rebuilt together.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the links found in a message. Tapping one opens it: a web address in the browser, an
 * email address in the mail app, a phone number in the dialer.
 */
public class LinkDialog extends Dialog {
    private final ListView listView;
    /**
     * Kept parallel to the adapter's labels: the click position indexes this list directly.
     */
    private final List<ChatHelper.TextHolder> links = new ArrayList<>();

    public LinkDialog(Context context) {
        super(context);
        setTitle(LanguageManager.getLocalized("", "Open link"));
        listView = new ListView(context);
        setContentView(listView);
        // The label is both what the row shows and what is opened, and the dialog closes after
        // each tap.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            open(links.get(position).label);
            dismiss();
        });
    }

    public void setLinks(List<ChatHelper.TextHolder> holders) {
        // Clearing first makes a second call replace the links rather than append to them.
        links.clear();
        links.addAll(holders);
        List<String> labels = new ArrayList<>();
        for (ChatHelper.TextHolder holder : holders) {
            labels.add(holder.label);
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
    }

    private void open(String link) {
        Uri uri;
        if (Patterns.EMAIL_ADDRESS.matcher(link).matches()) {
            uri = Uri.parse("mailto:" + link);
        } else if (Patterns.PHONE.matcher(link).matches()) {
            uri = Uri.parse("tel:" + link);
        } else {
            uri = Uri.parse(link.contains("://") ? link : "http://" + link);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity work even when the dialog's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            // no app handles this kind of link
        }
    }
}
