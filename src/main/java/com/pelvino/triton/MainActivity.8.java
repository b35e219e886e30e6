package com.pelvino.triton;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageResizer;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Main host screen: routes activity results by request code, handles toolbar, tab and
 * floating-button clicks, and forwards configuration changes.
 */
public class MainActivity extends AppCompatActivity implements BaseChatFragment.OnFragmentSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, NetworkReceiver.Listener
{
    public static String lastScreenTitle;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static String lastAction = "";
    public static String currentUserName = "";

	private static boolean fabMenuOpen = false;
	private static int lastNotifId = -1;
	private static int defaultTextColor = -1;
	private static int themeBgColor = -1;
    private static int badgeCount = -1;

    public static ChatHelper.ScreenType currentScreen = ChatHelper.ScreenType.None;

	private RelativeLayout appInfoBanner;
	private RelativeLayout chatLayout;

	private TextView titleText;
	private TextView appInfoText;
	private TextView noNetworkText;

	private Dialog dialog;

	private FloatingActionButton addFab;

    private MenuItem menuItem;

	private ImageView avatarIcon;

    private boolean isCallActive = false;
	public Handler handler = new Handler();

	private ChatHelper.ChatThread chatData;

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Records the last lifecycle entry point in a static shared by all instances.
		lastAction = "onActivityResult";
		if(requestCode == 1001)
		{
			if(resultCode == RESULT_OK)
			{
				Moca.instance().synchronizeContacts(true);
			}
		}
		else if(requestCode == 1002)
		{
			// nothing to do
		}
		else if(requestCode == 1114
				|| requestCode == 1110
				|| requestCode == 1111)
		{
			if(resultCode == RESULT_OK)
			{
				try
				{
					Uri croppedUri = data.getData();
					if(croppedUri == null)
					{
					    // Some croppers return the output Uri as the intent action instead of the
					    // data, so that string is tried next.
					    String croppedUriString = data.getAction();
					    if(!TextUtils.isEmpty(croppedUriString))
                        {
                            croppedUri = Uri.parse(croppedUriString);
                        }
                        else
                        {
                            LanguageManager.getLocalized("", "Cropping process skipped");
                            ToastHelper.showToast("Cropping process skipped");
                        }
					}

					if(croppedUri != null
							&& !TextUtils.isEmpty(croppedUri.getPath()))
					{
						File croppedFile = new File(croppedUri.getPath());
						if(FileUtils2.isReadableFile(croppedFile.getAbsolutePath()))
						{
							PermissionHelper.pendingTarget = croppedFile.getAbsolutePath();
						}
					}
				}
				catch(Exception ex)
				{
					// fall back to the pending capture below
				}
				finally
				{
					// This runs even when reading the crop result threw (a null data throws at
					// getData), so a missing or unreadable crop output falls back to pendingId. A
					// pendingTarget that was already set is left as it is.
					if(TextUtils.isEmpty(PermissionHelper.pendingTarget))
					{
						PermissionHelper.pendingTarget = PermissionHelper.pendingId;
					}
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							onCropResult(requestCode, resultCode);
						}
					}, 200);
				}
			}
		}
		else if(requestCode == 1300)
		{
			if(resultCode == RESULT_OK)
			{
				onAppStart(LOG_TAG + "->onStart");
			}
			else
			{
				// Declining the 1300 request closes the app's main screen rather than continuing
				// without it.
				finish();
			}
		}
		else if(requestCode == 1301)
		{
			// nothing to do
		}
		else if(requestCode == 1099 || requestCode == 1107)
		{
			if(resultCode == RESULT_OK)
			{
				// An unreadable capture file ends handling here.
				if(!FileUtils2.isReadableFile(PermissionHelper.pendingTarget)) return;
				// The 200 ms delay lets the activity finish resuming before the capture is
				// handled; onCropResult and the profile image path use the same delay.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						handleCapturedMedia(requestCode);
					}
				}, 200);
			}
			else
			{
				// A cancelled capture clears the pending path so a later result cannot pick up a
				// stale file.
				PermissionHelper.pendingTarget = "";
			}
		}
		else if(requestCode == 1100 ||
						requestCode == 1101 ||
						requestCode == 1102 ||
						requestCode == 1103 ||
						requestCode == 1104)
		{
			if(resultCode == RESULT_OK)
			{
				if(data == null) return;

				isCallActive = true;
				List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				// Codes other than 1101 and 1103 hand the whole list to the open chat view. If no
				// chat view exists, the result is dropped.
				if(requestCode != 1101
						&& requestCode != 1103)
				{
					if(ChatViewController.getInstance() != null)
						ChatViewController.getInstance().handleAttachments(mediaList, requestCode);
					return;
				}

				for(int i = 0; i < mediaList.size(); i++)
				{
					Uri fileUri = mediaList.get(i);
					String path = FileUtils.getPath(getInstance(), fileUri);
					String error = FileUtils2.validateFileSize(path);
					if(!TextUtils.isEmpty(error))
					{
						ToastHelper.showToastWithDuration(error, -1);
					}
					else if(requestCode == 1103 && FileUtils2.getVideoDuration(path) <= 0L)
					{
						LanguageManager.getLocalized("", "Video duration is lower than limits");
						ToastHelper.showToastWithDuration("Video duration is lower than limits", -1);
					}
					else
					{
						// For 1101, images go through the resizer, and the resized target file
						// replaces the picked path.
						if(requestCode == 1101)
						{
							ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
							cropped.sourcePath = path;
							cropped.targetPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, path);
							ImageResizer.processImage(cropped);
							path = cropped.targetPath;
						}

						if(FileUtils2.isReadableFile(path))
						{
							ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(path);
							AppController.getInstance().addFileTransfer(statusItem);
						}
					}
				}
				// The preview opens only when at least one transfer is queued, so when every file
				// fails only the toasts appear.
				if(AppController.getInstance().getFileTransferCount() != 0)
				{
					HashMap<String, String> screenData = new HashMap<>();
					screenData.put("requestcode", String.valueOf(requestCode));
					ChatHelper.ChatThread readyContact = ChatViewController.getCurrentContact();
					// Multi-party and broadcast threads are addressed by thread key plus the chat
					// names. Groups use the key built from peerId, and one-to-one chats use
					// buddyKey.
					if(readyContact.isMultiParty() || readyContact.isBroadcast) {
						screenData.put("whom", readyContact.key);
						screenData.put("blastcontacts", "" + ChatViewController.getChatNames());
					}
					else
						screenData.put("whom", readyContact.isGroup ? AppController.toGroupKey(readyContact.peerId) : readyContact.buddyKey);
					showScreenWithData(ChatHelper.ScreenType.ImagePreview, screenData);
				}
			}
		}
        else if(requestCode == 1105)
        {
            if(resultCode == RESULT_OK)
            {
                List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				int invalidCount = 0;
				for(Uri fileUri : mediaList)
				{
					String path = FileUtils.getPath(getInstance(), fileUri);
					if(FileUtils2.getMimeType(path, false).contains("video"))
					{
						long duration = FileUtils2.getVideoDuration(path);
						if(duration <= 0L)
						{
							LanguageManager.getLocalized("", "Video duration is lower than limits");
							ToastHelper.showToastWithDuration("Video duration is lower than limits", -1);
							continue;
						}
						// Videos must last more than 0 and at most 31000 ms. A rejected video is
						// skipped without counting it as invalid.
						if(duration > 31000L)
						{
							LanguageManager.getLocalized("", "Video duration is higher than limits");
							ToastHelper.showToastWithDuration("Video duration is higher than limits", -1);
							continue;
						}
					}

					if(CallController.getInstance().getCallData().mediaSettings.compressChatImages)
					{
						ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
						cropped.sourcePath = path;
						cropped.targetPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, path);
						ImageResizer.processImage(cropped);
						path = cropped.targetPath;
					}

					if(FileUtils2.isReadableFile(path))
					{
						ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(path);
						AppController.getInstance().addFileTransfer(statusItem);
						continue;
					}
					// Only files that are unreadable after the checks count here. Of 3 picked
					// files with one unreadable, the toast reads "1 invalid files ignored".
					invalidCount++;
				}

				if(invalidCount > 0)
				{
					String message;
					// This checks the size of the picked list, not the invalid count, so a single
					// picked file gets the generic message.
					if(mediaList.size() == 1)
					{
						message = "File is not supported";
						LanguageManager.getLocalized("", "File is not supported");
					}
					else
					{
						message = LanguageManager.formatString("", "%s invalid files ignored", String.valueOf(invalidCount));
					}
					ToastHelper.showToastWithDuration(message, -1);
				}

				if(AppController.getInstance().getFileTransferCount() != 0)
				{
					HashMap<String, String> screenData = new HashMap<>();
					screenData.put("requestcode", String.valueOf(requestCode));
					showScreenWithData(ChatHelper.ScreenType.ImagePreview, screenData);
				}
            }
        }
		else if(requestCode == 1106)
		{
			if(resultCode == RESULT_OK)
			{
				List<Uri> mediaList = AppUtils.getSharedUris(data);
				if(mediaList.size() == 0) return;

				// Only the first picked Uri is used for a profile image.
				String path = FileUtils.getPath(getInstance(), mediaList.get(0));
			    if(!FileUtils2.isReadableFile(path)) return;

				// The delayed task reads and rewrites this shared static instead of a local copy.
				// It clears it at the end whether or not a screen took the result.
				PermissionHelper.pendingTarget = path;
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(CallController.getInstance().getCallData().mediaSettings.compressProfileImages)
						{
							ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
							cropped.sourcePath = PermissionHelper.pendingTarget;
							cropped.targetPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.None, PermissionHelper.pendingTarget);
							ImageResizer.processImage(cropped);
							PermissionHelper.pendingTarget = cropped.targetPath;
						}

						// Only the first active profile screen gets the image. When none is
						// active, the image is dropped.
						if(ProfileActivity.isActive())
						{
							ProfileActivity.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
						}
						else if(BuddyProfileActivity.isActive())
                        {
                            BuddyProfileActivity.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
                        }
						else if(ProfileFullImageFragment.isActive())
                        {
                            ProfileFullImageFragment.getInstance().onImageResult(requestCode, PermissionHelper.pendingTarget);
                        }

						PermissionHelper.pendingTarget = "";
					}
				}, 200);
			}
		}
		else if(requestCode == 1109)
		{
			if(resultCode == RESULT_OK && !TextUtils.isEmpty(PermissionHelper.pendingTarget))
			{
				try
				{
					ExifInterface exif = new ExifInterface(PermissionHelper.pendingTarget);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					// 0 is the default returned when no orientation tag exists. Any stored
					// orientation, including normal, rewrites the file in place.
					if (orientation != 0)
					{
						ImageUtils.resizeImageFile(PermissionHelper.pendingTarget, PermissionHelper.pendingTarget, -1,-1);
					}

					if(CallController.getInstance().getCallData().mediaSettings.compressChatImages)
					{
						ChatHelper.MediaItem cropped = new ChatHelper.MediaItem();
						cropped.sourcePath = PermissionHelper.pendingTarget;
						cropped.targetPath = FileUtils2.buildMediaFileName(ChatHelper.MessageType.FtImage, PermissionHelper.pendingTarget);
						ImageResizer.processImage(cropped);
						PermissionHelper.pendingTarget = cropped.targetPath;
					}

					// The captured photo (resized when compression is on) is queued without a
					// readability check, unlike the picker paths.
					ChatHelper.StatusItem statusItem = MyStatusHelper.createStatusItem(PermissionHelper.pendingTarget);
					AppController.getInstance().addFileTransfer(statusItem);
					if(AppController.getInstance().getFileTransferCount() != 0)
					{
						HashMap<String, String> screenData = new HashMap<>();
						screenData.put("requestcode", String.valueOf(requestCode));
						showScreenWithData(ChatHelper.ScreenType.ImagePreview, screenData);
					}
					// On an exception this line is skipped and the capture path stays set.
					PermissionHelper.pendingTarget = "";
				}
				catch(Exception ex)
				{//silently ignore
				}
			}
		}
		else if(requestCode == 1200 || requestCode == 1112)
		{
			if(resultCode == RESULT_OK)
			{
				if(data == null) return;
				// Only the listed tone and greeting options take a picked file. Any other current
				// option ignores the result.
				switch(ChatHelper.SettingsPicker.currentOption)
				{
					case Notifications_MsgNotificationTone:
					case Notifications_GroupNotificationTone:
					case Notifications_CallRingtone:
					case Custom_Notifications_CallRingtone:
					case Custom_Notifications_MsgNotificationTone:
					case CC_VM_GREETING_CUSTOM:
					{
						isCallActive = true;
						List<Uri> mediaList = AppUtils.getSharedUris(data);
						// A ringtone picker returns its choice in EXTRA_RINGTONE_PICKED_URI, not
						// as shared Uris, so that extra is the fallback.
						if(mediaList.size() == 0)
						{
							Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
							if(uri == null
							   || TextUtils.isEmpty(uri.toString())) return;
							mediaList.add(uri);
						}

						if(SettingsFragment.getInstance() != null)
							SettingsFragment.getInstance().onMediaPicked(mediaList, requestCode);
					}
					break;

					default:
						break;
				}
			}
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		navigateBack(LOG_TAG);
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.cmTabTvRecent:
			case R.id.cmTabTvChats:
			case R.id.cmTabTvConference:
			case R.id.cmTabTvContacts:
				// ignore repeated taps on a tab within two seconds
				String time = (String) view.getTag(R.id.cmTabTvConference);
				long currentTime = System.currentTimeMillis();
				if((currentTime - StringUtils.toLong(time, -1L)) < 2000L) return;
				view.setTag(R.id.cmTabTvConference, "" + currentTime);
				break;
		}
		
		switch (view.getId())
		{
			case R.id.abmIvIcon:
			case R.id.abmTvChar:
				if(chatData != null && !chatData.isMultiParty() && !chatData.isSystem && !chatData.isBroadcast) startChatSession(getInstance(), chatData, chatData.peerId);
            break;

			case R.id.abmLlTitle:
			    // switch on the screen's position in ScreenType
			    switch (currentScreen.ordinal())
                {
                    case 10:
                    {
                    	// A profile opens for a null thread or a one-to-one, non-system chat.
                    	// Group and system threads ignore the title tap.
                    	if(chatData == null || (!chatData.isMultiParty() && !chatData.isSystem))
						{
							showScreenWithData(ChatHelper.ScreenType.BuddyProfile, chatData);
						}
                        else return;
                    }
                    break;

                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 8:
                    case 12:
                    {
                        // These ordinals are also checked against isMainScreen before the user's
                        // own profile opens.
                        if(isMainScreen(currentScreen))
                        {
							showScreen(ChatHelper.ScreenType.Profile);
                        }
                    }
                    break;
                }

			break;

			case R.id.abmIvBack:
				onBackPressed();
				break;

			case R.id.cmTabTvRecent:
				if(!CallsFragment2.isActive()) showScreen(ChatHelper.ScreenType.Calls);
				break;

			case R.id.cmTabTvChats:
				if(ChatsFragment.isActive()) ChatsFragment.getInstance().onTabReselected(LOG_TAG + "TabOnClick", true, false);
				else showScreen(ChatHelper.ScreenType.Chats);
				break;

			case R.id.cmTabTvContacts:
				if(ContactsFragment.isActive()) ContactsFragment.onTabReselected();
				else showScreen(ChatHelper.ScreenType.Contacts);
				break;

			case R.id.cmTabTvConference:
				showScreen(ChatHelper.ScreenType.Conferences);
				break;

			case R.id.cmIvAppInfoClose:
				appInfoBanner.setVisibility(View.GONE);
				appInfoText.setText("");
				break;

			case R.id.cmIvNoNetworkMsgHide:
				chatLayout.setVisibility(View.GONE);
				titleText.setText("");
				break;

			case R.id.abmFabVoiceMail:
				showScreen(ChatHelper.ScreenType.VisualVoiceMail);
				break;

			case R.id.abmFabDialer:
				getInstance().showScreen(ChatHelper.ScreenType.Dialer);
				break;

			case R.id.abmFabAdd:
				// The menu state comes from whether the add button is visible at the moment of the
				// tap.
				fabMenuOpen = (addFab.getVisibility() == View.VISIBLE);
				animateFabs(fabMenuOpen);
				break;

			case R.id.abmFabAudio:
				ContactsPickerFragment.showPicker(ContactsPickerFragment.FabSource.FabAction, null, null, "audio call", null);
				break;

			case R.id.abmFabVideo:
				ContactsPickerFragment.showPicker(ContactsPickerFragment.FabSource.FabAction, null, null, "video call", null);
				break;

			case R.id.abmFabChat:
				ContactsPickerFragment.showPicker(ContactsPickerFragment.FabSource.FabAction, null, null, "chat", null);
				break;

			default:
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		// Only the first active view in this chain receives the change, so the order sets
		// priority.
		if(ChatViewController.isChatActive()) ChatViewController.getInstance().onConfigurationChanged(newConfig);
        else if(HdFragment.isFragmentVisible()) HdFragment.getInstance().onConfigurationChanged(newConfig);
        else if(DoNotDisturbFragment.isFragmentActive()) DoNotDisturbFragment.getInstance().onConfigurationChanged(newConfig);
        else if(WhiteboardFragment.isInstanceActive()) WhiteboardFragment.getInstance().onConfigurationChanged(newConfig);
        else if(MediaViewerFragment.isActive()) MediaViewerFragment.getInstance().onConfigurationChanged(newConfig);

		// The video overlay is re-measured on every configuration change, whichever view handled
		// it.
		VideoOverlay.measureContainer();
	}
}
