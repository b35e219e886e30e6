/*
 * Lists the user's own status items above a fixed footer, opens a tapped item in the player, and
 * offers multi-select actions to forward, copy or delete items. onResume loads the own chain
 * through MyStatusHelper.findGroup, sorts it and hands it to a lazily created adapter, then starts
 * a task that redraws the list every 60 seconds while the fragment is active. The selection lives
 * in the adapter: onItemCheckedStateChanged toggles it and decides which action icons show,
 * onActionItemClicked reads it back, and clearActionMode clears it and ends the mode. The compose
 * and camera buttons close any open action mode before acting.
 */
package com.pelvino.triton.mystatus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;

public class MyStatusUpdateListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.MultiChoiceModeListener
{
    /**
     * Set in onCreateView and read by getInstance and isActive; it stays null until a view has
     * been created.
     */
    private static MyStatusUpdateListFragment instance = null;
    private ListView listView;
    private ImageView composeButton, cameraButton;
    private MyStatusAdapter2 adapter = null;
    /**
     * Stores the first mode passed to onCreateActionMode and goes back to null in clearActionMode.
     */
    private ActionMode actionMode = null;
    private ClipboardManager clipboardManager;
    private Handler handler = new Handler();
    
    /**
     * Posts itself again only while isActive is true, so the loop stops on its own once the
     * fragment is inactive. The adapter is not null by then, because onResume calls loadStatuses,
     * which creates it before the 2,000 ms delay ends.
     */
    private Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if(isActive())
            {
                adapter.notifyDataSetChanged();
                handler.postDelayed(this, 60000);
            }
        }
    };

    /**
     * Icons are always white. The background is black in the white theme and the tab color
     * otherwise. The GradientDrawable casts require shape-drawable backgrounds in the layout.
     */
    private void applyTheme()
    {
        int iconColor = AppUtils.getThemeColor(R.color.white);
        int bkColor;
        
        if(ThemeManager.isWhite())
            bkColor = AppUtils.getThemeColor(R.color.black);
        else
            bkColor = MainActivity.getTabColor(false);
        
        
        ((GradientDrawable)cameraButton.getBackground()).setColor(bkColor);
        ((GradientDrawable)composeButton.getBackground()).setColor(bkColor);
        cameraButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        composeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    }

    public static MyStatusUpdateListFragment getInstance()
    {
        return instance;
    }
    
    /**
     * The footer's height is converted from dp, but setPaddingRelative takes raw pixels.
     */
    private void bindViews(View view)
    {
        RelativeLayout rootLayout = view.findViewById(R.id.mulfRlRoot);
        listView = view.findViewById(R.id.mulfLvMyStatusList);
        composeButton = view.findViewById(R.id.mulfIvTextComposeer);
        cameraButton = view.findViewById(R.id.mulfIvCamera);

        applyTheme();
        
        TextView textView = new TextView(MainActivity.getInstance());
        textView.setText("Your status updates will disappear after 24 hours");
        textView.setSingleLine(true);
        textView.setHeight(MyStatusHelper.dpToPx(100.0F));
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setPaddingRelative(10, 10, 10, 10);
        textView.setTextColor(MainActivity.getDisplayNameColor());
        
        // Adding the footer as not selectable keeps it from being clicked or checked, but it still
        // takes the position after the last adapter item.
        listView.addFooterView(textView, null, false);
        listView.setFooterDividersEnabled(false);
        // With multiple-modal choice, a long press starts the action mode that the
        // MultiChoiceModeListener callbacks below manage.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setItemsCanFocus(false);
        cameraButton.setOnClickListener(this);
        composeButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(this);

        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        listView.setBackgroundColor(MainActivity.getThemeColorAccent());
    }

    public static boolean isActive()
    {
        if(instance != null)
            return instance.isCurrentlyActive();

        return false;
    }

    /**
     * Takes the "msg" tag from title, base64-decodes it and strips the HTML, then builds "[time]
     * name: text". Own items use the account's display name. For example, an own item whose
     * message decodes to "hi" gives "[formatted time] display name: hi".
     */
    private String formatStatusLine(ChatHelper.MyStatusItem item)
    {
        String itemText = MyStatusHelper.extractTag(item.title, "msg"); 
        itemText = AppUtils.decodeBase64(itemText);

        return "[" + AppUtils.formatDateTime(item.time) + "]" + " " + (item.isMine ? MainActivity.accountInfo.displayName : item.displayName) + ": " + Html.fromHtml(itemText).toString();
    }

    public MyStatusUpdateListFragment()
    {
        super();
        contentType = ChatHelper.ScreenType.MyStatusUpdate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity activity = MainActivity.getInstance();
        LanguageManager.getLocalized("", "My status");
        activity.showTitle("My status", null);
        
        View v = inflater.inflate(R.layout.mystatus_update_list_fragment, container, false);
        setInstance(this);

        bindViews(v);

        // The copy action writes to this clipboard service.
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stopping the redraw loop here matches the post in onResume.
        handler.removeCallbacks(refreshTask);
        MyStatusHelper.setActive(false);
        MyStatusHelper.clearPending();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Removing the task first keeps to one loop across repeated resumes. The first redraw
        // comes two seconds later, and the own chain is reloaded on every resume.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 2000);
        loadStatuses(null);
    }

    /**
     * Does nothing when no mode is stored; otherwise it clears the adapter's selection, finishes
     * the mode and drops the reference.
     */
    public void clearActionMode()
    {
        if(actionMode != null)
        {
            adapter.clearSelection();
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Ids 2025, 2026 and 2027 open the camera, the gallery and the video recorder; any other id
     * does nothing.
     */
    public void handleMenuAction(int id)
    {
        switch (id)
        {
            case 2025:
                MyStatusHelper.openCamera();
                break;

            case 2026:
                MyStatusHelper.openGallery(MainActivity.getInstance());

                break;

            case 2027:
                MyStatusHelper.openVideoRecorder();

                break;
        }
    }

    public void setInstance(MyStatusUpdateListFragment instance)
    {
        this.instance = instance;
    }

    /**
     * The adapter is created on the first call even if nothing is found. A null argument looks up
     * the chain for the login id and sorts its items in place; if no chain is found, the method
     * returns and the adapter keeps its old items. A chain that is passed in is used as it is,
     * without sorting.
     */
    public void loadStatuses(ChatHelper.ReplyChain selected)
    {
        if(adapter == null)
        {
            adapter = new MyStatusAdapter2(MainActivity.getInstance());
            listView.setAdapter(adapter);
        }

        if(selected == null)
        {
            selected = MyStatusHelper.findGroup(MainActivity.accountInfo.getLoginId());

            if(selected == null)
                return;
                
            MyStatusHelper.sortItems(selected.items);
        }
        
        adapter.setItems(selected.items);
        MyStatusHelper.fixListHeight(listView);
    }

    /**
     * Each action walks the selection from the last entry to the first. Because SparseBooleanArray
     * keeps keys in ascending order, items come out from the highest position to the lowest. Any
     * exception in here is caught, and the method then returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case R.id.st_forward:
                    
                    SparseBooleanArray selection = adapter.getSelection();
                    ArrayList<ChatHelper.ChatMessage> shareItems = new ArrayList<>();
                    
                    for(int i = selection.size() - 1; i >= 0; i--)
                    {
                        if(selection.valueAt(i))
                        {
                            ChatHelper.MyStatusItem statusItem = adapter.getItem(selection.keyAt(i));
                            // Text becomes a Msg carrying the decoded "msg" tag, and Image or
                            // Video becomes a file message attaching fullPath. Every message is
                            // stamped with the current time before it goes to the contacts picker.
                            ChatHelper.ChatMessage chatMessage = new ChatHelper.ChatMessage();
                            
                            switch (statusItem.statusType)
                            {
                                case Text:
                                    chatMessage.type = ChatHelper.MessageType.Msg;
                                    chatMessage.text = AppUtils.decodeBase64(MyStatusHelper.extractTag(statusItem.title, "msg"));
                                    break;

                                case Image:
                                    chatMessage.type = ChatHelper.MessageType.FtImage;
                                    chatMessage.attachment = new ChatHelper.FileInfo(true, statusItem.fullPath);
                                    
                                    break;

                                case Video:
                                    chatMessage.type = ChatHelper.MessageType.FtVideo;
                                    chatMessage.attachment = new ChatHelper.FileInfo(true, statusItem.fullPath);
                                    
                                    break;
                            }
                            
                            chatMessage.time = System.currentTimeMillis();
                            shareItems.add(chatMessage);
                        }
                    }

                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker, shareItems);
                    mode.finish();
                    
                    return true;

                case R.id.st_copy:

                    SparseBooleanArray checked = adapter.getSelection();
                    StringBuilder builder = new StringBuilder();
                    
                    // A single checked item copies only its plain text, and only when it is a text
                    // status. For example, selecting positions 1 and 3 copies the line for 3, a
                    // newline, then the line for 1.
                    if(checked.size() == 1 && checked.valueAt(0))
                    {
                        ChatHelper.MyStatusItem statusItem = adapter.getItem(checked.keyAt(0));

                        if (statusItem.statusType == MocaSettings.MOCA_MYSTATUS_TYPE.Text)
                            builder.append(Html.fromHtml(AppUtils.decodeBase64(MyStatusHelper.extractTag(statusItem.title, "msg"))).toString().replaceAll("<br/>", "\r\n"));
                    }     
                    else
                    {
                        for (int i = checked.size() - 1; i >= 0; i--)
                        {
                            if (checked.valueAt(i))
                            {
                                ChatHelper.MyStatusItem statusItem = adapter.getItem(checked.keyAt(i));
                                builder.append(formatStatusLine(statusItem).replaceAll("<br/>", "\r\n"));
                                
                                if (i != 0)
                                    builder.append("\n");
                            }
                        }
                    }
                    
                    // The HTML clip carries the builder text, plus the same text as the plain
                    // alternate. The label is the app name followed by "-clipboard".
                    ClipData clipData = ClipData.newHtmlText(MainActivity.getAppName() + "-" + "clipboard", "" + builder, builder.toString());
                    clipboardManager.setPrimaryClip(clipData);
                    mode.finish();
                    
                    return true;

                case R.id.st_delete:

                    ArrayList<String> statusIds = new ArrayList<>();
                    SparseBooleanArray selectedPositions = adapter.getSelection();
                    
                    for (int i = selectedPositions.size() - 1; i >= 0; i--)
                    {
                        if (selectedPositions.valueAt(i))
                        {
                            int key = selectedPositions.keyAt(i);

                            // Keys at or past getCount are skipped, as are null items, so only
                            // real status ids are collected.
                            if(key < adapter.getCount())
                            {
                                ChatHelper.MyStatusItem statusItem = adapter.getItem(key);

                                if(null != statusItem)
                                    statusIds.add(statusItem.id);
                            }
                        }
                    }

                    // The delete menu opens only when at least one id was collected, but the mode
                    // is finished either way.
                    if (statusIds.size() > 0)
                    {
                        MyStatusHelper.showStatusMenu(statusIds, null, "Delete");
                    }

                    mode.finish();
                    
                    return true;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.mulfIvTextComposeer:
                clearActionMode();
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusCompose);
                break;

            case R.id.mulfIvCamera:
                clearActionMode();
                MyStatusHelper.setActive(true);
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
    {
        // Only the first mode is kept. Returning true lets the mode start with the inflated menu.
        if (this.actionMode == null)
            this.actionMode = actionMode;

        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.mystatus_update_list_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
    {
        // False tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        // However the mode ends, clearActionMode clears the adapter's selection.
        clearActionMode();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        // The title count comes from the ListView while the adapter keeps its own selection, and
        // toggleSelection must run on every change to keep the two in step.
        final int checkedCount = listView.getCheckedItemCount();
        mode.setTitle(LanguageManager.formatString("", "%s selected", new String[]{"" + checkedCount}));
        adapter.toggleSelection(position);
        boolean isUnSupported = false, noCopy = true; 
        
        SparseBooleanArray selection = adapter.getSelection();
        
        // Copy is offered only for text items; forwarding is hidden once a failed item is selected
        for(int i = selection.size() - 1; i >= 0; i--)
        {
            if(selection.valueAt(i))
            {
                ChatHelper.MyStatusItem item = adapter.getItem(selection.keyAt(i));

                if(item.status == ChatHelper.MessageStatus.Failed || item.status == ChatHelper.MessageStatus.CouldNotSend)
                    isUnSupported = true;
                
                if(isUnSupported)
                {
                    noCopy = false;
                    break;
                }
                
                if(item.statusType != MocaSettings.MOCA_MYSTATUS_TYPE.Text)
                {
                    noCopy = false;
                    break;
                }
            }
        }

        // All three action icons get this same fixed tint. Delete is always shown. For example, a
        // text item plus an image hides copy but keeps forward.
        int color = Color.parseColor("#A6A6A6");
        mode.getMenu().findItem(R.id.st_delete).setVisible(true).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mode.getMenu().findItem(R.id.st_copy).setVisible(noCopy).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mode.getMenu().findItem(R.id.st_forward).setVisible(!isUnSupported).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Opens the player with statusId, username set to mobileNo, and isFromMyStatus "true".
        ChatHelper.MyStatusItem item = adapter.getItem(i);
        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusPlayer, MessageHelper.toMap("statusId", item.id, "username", item.mobileNo, "isFromMyStatus", "true"));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }
}
