/*
 * Asks how long to mute a chat and whether notifications should still show, then reports the
 * answer to a MuteChoiceListener. show builds an alert with choices preset from the current
 * notification settings. OK maps the checked radio button to a mute type, while Cancel, an outside
 * touch or an outside dismissDialog call report that no mute was chosen. The changed flag is
 * shared by every exit path, which reports only while it is false and then sets it. So the
 * listener is called at most once for the life of this object, even though a button close also
 * fires the dismiss listener.
 */
package com.pelvino.triton.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.ChatHelper.MuteDuration;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MocaSettings;

public class MuteOptionDialog {

    /**
     * on tells whether a mute was chosen. muteType is 0, 1 or 2 from onOkClick, or -1 when none.
     * notificOn is the checkbox state on OK, true on Cancel and false on other closings.
     */
    public interface MuteChoiceListener {
        void onMuteChoice(boolean on, int muteType, boolean notificOn);
    }

    private RadioGroup muteGroup;
    private CheckBox notificationCheck;
    private boolean changed;
    private final Context context;
    private Dialog dialog = null;
    private final MocaSettings.MOCA_NOTIFICATIONS currentSettings;
    private final MuteChoiceListener listener;

    public MuteOptionDialog(Context context, MocaSettings.MOCA_NOTIFICATIONS currentSettings, MuteChoiceListener listener) {
        this.context = context;
        this.currentSettings = currentSettings;
        this.listener = listener;
    }

    /**
     * Cancel reports no mute with notifications true, while a plain dismiss reports false.
     */
    private void onCancelClick(DialogInterface dialog, int which) {
        if (!changed) {
            changed = true;
            listener.onMuteChoice(false, -1, true);
        }
        dismissDialog();
    }

    /**
     * Mapping: one week gives 1, one year gives 2, and the 8 hours button or no selection gives 0.
     */
    private void onOkClick(DialogInterface dialog, int which) {
        if (!changed) {
            changed = true;

            int muteType;

            switch (muteGroup.getCheckedRadioButtonId()) {
                case R.id.modRb1Week:
                    muteType = 1;
                    break;
                case R.id.modRb1Year:
                    muteType = 2;
                    break;
                default:
                    muteType = 0;
                    break;
            }

            listener.onMuteChoice(true, muteType, notificationCheck.isChecked());
        }
        dismissDialog();
    }

    /**
     * Covers closing by back or by an outside touch. After a button click the flag is already set,
     * so nothing is sent a second time.
     */
    private void onDismiss(DialogInterface dialog) {
        if (!changed) {
            changed = true;
            listener.onMuteChoice(false, -1, false);
        }
    }

    private View buildContentView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.mute_option_dialog, null);

        TextView title = contentView.findViewById(R.id.modTvTitle);
        muteGroup = contentView.findViewById(R.id.modRgMuteOptions);
        RadioButton hours8Button = contentView.findViewById(R.id.modRb8Hrs);
        RadioButton week1Button = contentView.findViewById(R.id.modRb1Week);
        RadioButton year1Button = contentView.findViewById(R.id.modRb1Year);
        notificationCheck = contentView.findViewById(R.id.modCbShowNotifications);

        title.setText(LanguageManager.getLocalized("D54","Mute chat for..."));
        title.setTextColor(MainActivity.getDisplayNameColor());
        hours8Button.setTextColor(MainActivity.getDisplayNameColor());
        week1Button.setTextColor(MainActivity.getDisplayNameColor());
        year1Button.setTextColor(MainActivity.getDisplayNameColor());
        notificationCheck.setTextColor(MainActivity.getDisplayNameColor());

        hours8Button.setText(MuteDuration.Hours8.getLabel());
        week1Button.setText(MuteDuration.Weeks1.getLabel());
        year1Button.setText(MuteDuration.Year1.getLabel());
        notificationCheck.setText(LanguageManager.getLocalized("D58","Show Notifications"));

        // Presets the stored choice. Any mute type other than one week or one year selects 8
        // hours, and so does a null settings object, which also leaves the checkbox off.
        if (currentSettings != null) {
            switch (currentSettings.getMuteType()) {
                case FOR_1_WEEK:
                    muteGroup.check(R.id.modRb1Week);
                    break;
                case FOR_1_YEAR:
                    muteGroup.check(R.id.modRb1Year);
                    break;
                default:
                    muteGroup.check(R.id.modRb8Hrs);
                    break;
            }
            notificationCheck.setChecked(currentSettings.isNotificationOn());
        } else {
            muteGroup.check(R.id.modRb8Hrs);
            notificationCheck.setChecked(false);
        }
        return contentView;
    }

    /**
     * Public so callers can close the dialog. If no choice was reported yet it reports no mute
     * with notifications off, and clearing dialog makes repeat calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            if (!changed) {
                changed = true;
                listener.onMuteChoice(false, -1, false);
            }
            dialog = null;
        }
    }

    public void show() {
        // Picks the platform dark or light alert theme to match ThemeManager.isDark.
        int theme = ThemeManager.isDark()?android.R.style.Theme_DeviceDefault_Dialog_Alert:android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, theme);

        dialogBuilder.setView(buildContentView());
        dialogBuilder.setNegativeButton(LanguageManager.getLocalized("V50","Cancel"), (dialog, id) -> onCancelClick(dialog, id));
        dialogBuilder.setPositiveButton(LanguageManager.getLocalized("D27","OK"), (dialog, id) -> onOkClick(dialog, id));
        dialog = dialogBuilder.create();
        // An outside touch cancels the dialog, and the dismiss that follows reaches onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(dialog -> onDismiss(dialog));

        dialog.show();
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }
}
