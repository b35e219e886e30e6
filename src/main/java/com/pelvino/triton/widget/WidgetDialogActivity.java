/*
 * Windowless activity, started from a widget tap, that shows the widget's saved contact in a
 * dialog with a photo, a name and five action buttons. onCreate initialises the helpers, reads the
 * widget id and contact id from the intent and calls showContactDialog, which loads the contact
 * from AppPrefs and builds the AlertDialog. A button tap records the matching action, closes the
 * dialog and starts MainActivity with the widget id, contact id and action. Closing the dialog
 * finishes the activity, so it does not stay on screen without a dialog.
 */
package com.pelvino.triton.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ScreenUtils;

import java.util.ArrayList;

public class WidgetDialogActivity extends Activity implements View.OnClickListener {

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String contactId = null;
    /**
     * Starts as ACTION_NONE and is set by onClick just before it is sent to MainActivity.
     */
    private String action = ACTION_NONE;

    private ChatHelper.Contact contact;
    private AlertDialog dialog;

    private static WidgetDialogActivity instance = null;

    private static WidgetDialogActivity getInstance() {
        return instance;
    }

    private static void setInstance(WidgetDialogActivity activity) {
        instance = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScreenUtils.init(this);
        ImageUtils.setContext(getInstance());
        AppPrefs.initPrefs(getInstance());

        // The window is transparent, so only the dialog shows over the screen behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Intent intent = getIntent();

        // Matches the WIDGET_ID extra set by ContactAppWidget.onReceive. CONTACT_ID is read too,
        // so the dialog can also be opened for a contact with no widget.
        widgetId = intent.getIntExtra("WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
        intent.getBooleanExtra("IS_GROUP", false);
        contactId = intent.getStringExtra("CONTACT_ID");
        showContactDialog();
    }

    private void showContactDialog() {
        ArrayList<ChatHelper.Contact> contacts = new ArrayList<>();
        // INVALID_APPWIDGET_ID is 0, so this branch means a real widget. Without one, the shortcut
        // is looked up by contactId under widget id 0, and with neither the list stays empty.
        if (widgetId != 0) {
            contacts = AppPrefs.getContactShortcut(this, widgetId, null);
        } else if (!TextUtils.isEmpty(contactId)) {
            contacts = AppPrefs.getContactShortcut(this, 0, contactId);
        }

        // With nothing found, no dialog is shown, so this activity is finished here instead of
        // through the dismiss listener.
        if (contacts == null || contacts.size() == 0) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.contact_widget_dialog, null);

        ImageView contactIcon = dialogView.findViewById(R.id.cpdIvImage);
        ImageView moreButton = dialogView.findViewById(R.id.cpdIvMore);
        ImageView chatButton = dialogView.findViewById(R.id.cpdIvChat);
        ImageView audioButton = dialogView.findViewById(R.id.cpdIvCall);
        audioButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageView videoButton = dialogView.findViewById(R.id.cpdIvVideo);
        TextView displayNameLabel = dialogView.findViewById(R.id.cpdTvDisplayName);

        contactIcon.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        if (contacts.size() != 0) {
            contact = contacts.get(0);
        }

        if (contact != null) {
            String icon = contact.picturePath;
            // picturePath takes priority over photoUri. The choice between file decoding and Uri
            // loading below is made by testing picturePath.
            String iconPath = (icon != null) ? icon : contact.photoUri;

            Bitmap bitmap = null;
            if (iconPath != null) {
                if (ImageUtils.isValidImage(icon)) {
                    bitmap = ImageUtils.decodeSampledFile(iconPath, -1, -1);
                } else {
                    bitmap = ImageUtils.loadBitmapFromUri(Uri.parse(iconPath));
                }
            }

            // A null bitmap leaves the image view empty.
            contactIcon.setImageBitmap(bitmap);

            // The mobile number is shown when there is no display name.
            String formattedName = (contact.displayName != null) ? contact.displayName : contact.mobileNo;
            displayNameLabel.setText(formattedName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Each dismissal of the dialog, including the one from a button tap, reaches this listener
        // and finishes the activity.
        builder.setView(dialogView).setOnDismissListener(dialogInterface -> {
            onDialogDismissed(dialogInterface);
        });

        dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            // Clears the dialog frame's own background so the shape of the inflated layout shows.
            dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            // Dismissing fires the dismiss listener registered in showContactDialog, so the
            // activity finishes as well.
            dialog.dismiss();
            // Cleared so that a second call does nothing.
            dialog = null;
        }
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        // Closing the dialog closes this activity as well
        WidgetDialogActivity.this.finish();
    }

    @Override
    public void onClick(View view) {
        // An id not listed here leaves action at its previous value, which is ACTION_NONE on the
        // first tap.
        switch (view.getId()) {
            case R.id.cpdIvImage:
                action = ACTION_PHOTO;
                break;
            case R.id.cpdIvMore:
                action = ACTION_INFO;
                break;
            case R.id.cpdIvChat:
                action = ACTION_CHAT;
                break;
            case R.id.cpdIvCall:
                action = ACTION_AUDIO;
                break;
            case R.id.cpdIvVideo:
                action = ACTION_VIDEO;
                break;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("WIDGET_ID", widgetId);
        intent.putExtra("CONTACT_ID", contactId);
        intent.putExtra("IS_FROM_WIDGET", true);
        intent.putExtra("WIDGET_ACTION", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The dialog is closed before MainActivity starts. contactId may be null when the dialog
        // was opened by widget id.
        dismissDialog();

        startActivity(intent);
    }

    /**
     * Action codes sent to MainActivity under WIDGET_ACTION, one for each dialog button.
     */
    private static final String ACTION_CHAT = "CHAT";
    private static final String ACTION_INFO = "INFO";
    private static final String ACTION_PHOTO = "PHOTO";
    private static final String ACTION_AUDIO = "AUDIO";
    private static final String ACTION_VIDEO = "VIDEO";

    /**
     * Value sent when no known button has been tapped yet.
     */
    private static final String ACTION_NONE = "NONE";
}
