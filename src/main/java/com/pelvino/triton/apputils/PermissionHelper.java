package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvino.triton.AppController;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatViewController;
import com.pelvino.triton.ContactsFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.dialog.AttachmentMenu;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions for the activity given to setActivity. The action that
 * needed a permission parks its data in the pending fields, and onRequestPermissionsResult replays
 * it by request code once every asked permission is granted.
 */
public class PermissionHelper {
    private static Activity activity;

    // a file, number or "conf" that waits for a permission
    public static String pendingTarget = "";
    public static String pendingId = "";
    public static String pendingName = "";
    public static String pendingConsumption = "";
    public static List<String> pendingContacts = new ArrayList<>();
    // meeting to join once the microphone is granted (request 2021)
    public static ChatHelper.MeetingInfo pendingMeeting;
    // meeting to put in the calendar once calendar access is granted (request 2015)
    public static ChatHelper.MeetingInfo pendingRequest;

    public static void setActivity(Activity host) {
        activity = host;
    }

    private static Activity host() {
        return activity != null ? activity : MainActivity.getInstance();
    }

    /**
     * True when granted. When not and showDenied is set, the permission's denied text is shown.
     */
    public static boolean checkPermission(Permission permission, boolean showDenied) {
        Context context = host();
        boolean granted = context != null && ContextCompat.checkSelfPermission(context,
                permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
        if (!granted && showDenied) {
            ToastHelper.showToastWithDuration(permission.getDeniedMessage(), -1);
        }
        return granted;
    }

    public static void requestPermissions(int requestCode, Permission... permissions) {
        Activity context = host();
        if (context == null || permissions == null || permissions.length == 0) {
            return;
        }
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].getPermissionName();
        }
        ActivityCompat.requestPermissions(context, names, requestCode);
    }

    /**
     * Asks at once for every permission not granted yet. True when a request was made.
     */
    public static boolean requestAllPermissions() {
        List<Permission> missing = new ArrayList<>();
        for (Permission permission : Permission.values()) {
            if (!checkPermission(permission, false)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || host() == null) {
            return false;
        }
        requestPermissions(2000, missing.toArray(new Permission[0]));
        return true;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the call screen decides itself what a denial means for the call
        if ((requestCode == 2016 || requestCode == 2017) && CallViewFragment.getInstance() != null) {
            CallViewFragment.getInstance().onPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }

        switch (requestCode) {
            case 2010:
            case 2011:
                if ("conf".equals(pendingTarget)) {
                    CallHelper.startGroupConference(null, pendingContacts, requestCode == 2011);
                } else if (!TextUtils.isEmpty(pendingTarget)) {
                    CallHelper.placeCall(pendingTarget, requestCode == 2011, false, pendingConsumption);
                }
                break;

            case 2015:
                if (pendingRequest != null) {
                    AppController.getInstance().syncMeetingToCalendar(pendingRequest);
                }
                break;

            case 2021:
                if (pendingMeeting != null) {
                    ChatHelper.MeetingInfo meeting = pendingMeeting;
                    pendingMeeting = null;
                    CallHelper.joinMeeting(meeting);
                }
                break;

            case 2022:
                if (ContactsFragment.getInstance() != null) {
                    ContactsFragment.getInstance().onPermissionResult(requestCode);
                }
                break;

            case 2023:
            case 2024:
                AttachmentMenu.onPermissionResult(requestCode);
                break;

            case 2025:
            case 2026:
            case 2027:
                if (MyStatusListFragment.getInstance() != null) {
                    MyStatusListFragment.getInstance().handleMenuAction(requestCode);
                } else if (MyStatusUpdateListFragment.getInstance() != null) {
                    MyStatusUpdateListFragment.getInstance().handleMenuAction(requestCode);
                }
                break;

            default:
                // the chat screen's attachment options (2001-2008, 2028-2030)
                if (ChatViewController.isChatActive() && ChatViewController.getInstance() != null) {
                    ChatViewController.getInstance().handleAttachOption(requestCode);
                }
                break;
        }
    }
}
