/*
 * Shows the user's own status summary (a segmented ring, a preview and a time or failure line)
 * above a list of other contacts' status chains, and keeps both up to date while the fragment is
 * resumed. onCreateView binds the views once, and bindViews themes them, rebuilds the data through
 * reloadStatuses and pushes it to the adapter through refreshList. reloadStatuses fills
 * statusItems, statusCount and hasStatuses, which refreshList and onClick read later, and it
 * recounts the shared MyStatusHelper.failedCount. onResume starts a refresh task that first runs
 * after one second and then every 60 seconds until onPause removes it. Clicks lead to other
 * screens through MainActivity or to MyStatusHelper.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.AppController;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.MessageHelper;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyStatusListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Set in onCreateView and read by getInstance and isActive; it stays null until a view has
     * been created.
     */
    private static MyStatusListFragment instance = null;
    private Handler handler = new Handler();
    private ListView buddyList;
    private RelativeLayout rootLayout, statusContainer;
    private ImageView menuButton, myStatusImage, cameraButton, composeButton, addStatusButton;
    private MyStatusCircularView myStatusCircle;
    private TextView nameText, statusText, timeText;
    private boolean hasStatuses = false;
    /**
     * Created by the first refreshList call and reused after that, so setStatuses always updates
     * the same adapter.
     */
    public MyStatusAdapter adapter = null;
    /**
     * Holds the other contacts' chains that passed the filter in reloadStatuses. The list is
     * cleared and refilled on each reload, then handed to the adapter by refreshList.
     */
    private List<ChatHelper.ReplyChain> statusItems = new ArrayList<>();
    /**
     * Item count of the own chain, or 0 when it is empty or absent. Together with hasStatuses,
     * onClick uses it to choose between opening the player and calling setActive(true).
     */
    private int statusCount = 0;
    
    /**
     * Reloads, rebuilds the list and then posts itself again, so after the first post it repeats
     * every 60,000 ms. refreshList gets false because reloadStatuses has just run, which avoids a
     * second reload.
     */
    private Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            reloadStatuses();
            refreshList(false);
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Holds the mobileNo of every chain from the last reload, own chain included, in the order
     * getStatusGroups returns them. It is emptied at the start of each reload.
     */
    private final List<String> contactNames = new ArrayList<>();

    public MyStatusListFragment()
    {
        super();
        contentType = ChatHelper.ScreenType.MyStatusList;
    }

    /**
     * White theme gives black buttons with white icons, dark theme gives a brightened secondary
     * color with display-name-colored icons, and any other theme gives the tab color with white
     * icons. Each button background is cast to GradientDrawable, so the layout must give these
     * buttons shape drawables or the cast throws ClassCastException.
     */
    private void applyTheme()
    {
        int bkColor, iconColor;
        
        if(ThemeManager.isWhite())
        {
            bkColor = AppUtils.getThemeColor(R.color.black);
            iconColor = AppUtils.getThemeColor(R.color.white);
        }
        else if(ThemeManager.isDark())
        {
            bkColor =  ImageUtils.brightenColor(MainActivity.getSecondaryColor(), 0.25);
            iconColor = MainActivity.getDisplayNameColor();
        }
        else
        {
            bkColor = MainActivity.getTabColor(false);
            iconColor = AppUtils.getThemeColor(R.color.white);
        }

        ((GradientDrawable)cameraButton.getBackground()).setColor(bkColor);
        ((GradientDrawable)composeButton.getBackground()).setColor(bkColor);
        ((GradientDrawable)addStatusButton.getBackground()).setColor(bkColor);
        
        // reloadStatuses runs after this in bindViews and tints menuButton again, so its red or
        // theme tint is the one that stays visible.
        menuButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        addStatusButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        cameraButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        composeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        statusContainer.setBackgroundColor(MainActivity.getThemeColorAccent());
        buddyList.setBackgroundColor(MainActivity.getThemeColorAccent());
        nameText.setTextColor(MainActivity.getDisplayNameColor());
        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
    }

    public static MyStatusListFragment getInstance()
    {
        return instance;
    }
    
    private void bindViews(View v)
    {
        rootLayout = v.findViewById(R.id.mlfRlRoot);
        statusContainer = v.findViewById(R.id.mlfRlMyStatusContainer);
        myStatusCircle = v.findViewById(R.id.mlfMyStatusCircularView);
        myStatusImage = v.findViewById(R.id.mlfIvMyStatus);
        nameText = v.findViewById(R.id.mlfTvName);
        statusText = v.findViewById(R.id.mlfTvMyStatus);
        timeText = v.findViewById(R.id.mlfTvTime);
        menuButton = v.findViewById(R.id.mlfIvMenu);
        buddyList = v.findViewById(R.id.mlfLvBuddyList);
        composeButton = v.findViewById(R.id.mlfIvTextCompose);
        cameraButton = v.findViewById(R.id.mlfIvCamera);
        addStatusButton = v.findViewById(R.id.mlfIvAddStatus);

        // Without a mobile number the compose and camera buttons keep whatever visibility the
        // layout gives them.
        if(!TextUtils.isEmpty(MainActivity.accountInfo.mobileNo))
        {
            composeButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.VISIBLE);
        }
        
        composeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        statusContainer.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        buddyList.setOnItemClickListener(this);
        buddyList.setOnItemLongClickListener(this);
        // Clipping to the outline trims the preview and the add button to the shape of their
        // backgrounds.
        myStatusImage.setClipToOutline(true);
        addStatusButton.setClipToOutline(true);
        
        // Theming must come after every findViewById because it dereferences these fields.
        // reloadStatuses must come before refreshList(false), because refreshList does not reload
        // on its own.
        applyTheme();
        reloadStatuses();
        refreshList(false);
    }

    /**
     * Returns false when no instance has been created yet; otherwise it defers to
     * isCurrentlyActive.
     */
    public static boolean isActive()
    {
        if(instance != null)
            return instance.isCurrentlyActive();

        return false;
    }

    private void setInstance(MyStatusListFragment instance)
    {
        this.instance = instance;
    }

    /**
     * My own chain (isOwn) drives the ring, header, statusCount and hasStatuses. Any other chain
     * is listed only if its contact exists and is neither hidden nor archived.
     * MyStatusHelper.failedCount is shared static state and is recounted from zero on every call.
     */
    private void reloadStatuses()
    {
        // Every output is reset before the loop, so a chain that has disappeared since the last
        // call leaves no rows, ring portions or failure count behind.
        statusItems.clear();
        hasStatuses = false;
        statusCount = 0;
        MyStatusHelper.failedCount = 0;
        contactNames.clear();
        ChatHelper.MyStatusItem lastItem = null;
        
        for(ChatHelper.ReplyChain chain : MyStatusHelper.getStatusGroups())
        {
            contactNames.add(chain.mobileNo);
            
            if(chain.isOwn)
            {
                // An empty own chain still sets statusCount to 0 and is then skipped, so
                // hasStatuses stays false and lastItem stays null, which leads to the add-status
                // branch below.
                statusCount = chain.items.size();

                if(statusCount == 0)
                    continue;
                
                lastItem = chain.getLatestItem();
                hasStatuses = true;
                // The ring gets one portion per item. For example, three own items give portions
                // 0, 1 and 2, and the loop below colors them by index.
                myStatusCircle.setPortionsCount(chain.items.size());

                for(int i = 0; i < chain.items.size(); i++)
                {
                    ChatHelper.MyStatusItem item = chain.items.get(i);
                    // Black in the white theme. Failed or unsent items switch to red and add to
                    // failedCount.
                    int color = ThemeManager.isWhite() ? Color.BLACK : MainActivity.getSecondaryColor();
                    if (item.status == ChatHelper.MessageStatus.CouldNotSend || item.status == ChatHelper.MessageStatus.Failed)
                    {
                        color = Color.RED;
                        MyStatusHelper.failedCount++;
                    }
                    myStatusCircle.setPortionColor(i, color);
                }
            }
            else
            {
                // A contact that is not found (null) is dropped, just like a hidden or archived
                // one.
                ChatHelper.Contact contact = AppController.getInstance().findContact(chain.mobileNo);

                if(contact != null && !contact.isHidden && !contact.isArchived)
                    statusItems.add(chain);
            }
        }

        if(lastItem != null && hasStatuses)
        {
            menuButton.setVisibility(View.VISIBLE);
            addStatusButton.setVisibility(View.GONE);

            // Only the latest item decides the failure display, while the count covers every
            // failed item. For example, with four items where the latest and one other failed, the
            // line reads "Couldn't send 2" and the menu icon turns red.
            if(lastItem.status == ChatHelper.MessageStatus.Failed || lastItem.status == ChatHelper.MessageStatus.CouldNotSend)
            {
                timeText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_review,0,0,0);
                timeText.setGravity(Gravity.START);
                timeText.setText("Couldn't send".concat(" ").concat("" + MyStatusHelper.failedCount));
                menuButton.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                timeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0);
                // A time of 0 falls back to the name of the status value.
                timeText.setText(lastItem.time != 0 ? MyStatusHelper.formatTimestamp(lastItem.time) : lastItem.status.toString());

                int color = ThemeManager.isWhite() ? AppUtils.getThemeColor(R.color.black) : ThemeManager.isDark() ? MainActivity.getLastMsgTextColor() : MainActivity.getTabColor(false);
                menuButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        else
        {
            menuButton.setVisibility(View.GONE);
            addStatusButton.setVisibility(View.VISIBLE);
            timeText.setText("Tap to add status update");
            myStatusCircle.setPortionsCount(0);
            myStatusCircle.setPortionsColor(0);
        }

        showPreview(lastItem);
    }

    /**
     * A null item shows the placeholder. Otherwise both the image and the text are hidden first,
     * and the branch for the item's type decides what shows. A statusType other than Text, Image
     * or Video leaves both hidden.
     */
    private void showPreview(ChatHelper.MyStatusItem item)
    {
        if(item == null)
        {
            myStatusImage.setVisibility(View.VISIBLE);
            MyStatusHelper.setPlaceholder(myStatusImage, statusText);
        }
        else
        {
            statusText.setTextSize(8);
            myStatusImage.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            
            switch (item.statusType)
            {
                case Text:
                    MyStatusHelper.setStatusText(item.title, null, statusText, true);
                    break;

                case Video:
                case Image:

                    // The thumbnail is generated from fullPath, or from title when fullPath is
                    // empty.
                    String thumbPath = TextUtils.isEmpty(item.fullPath) ? item.title : item.fullPath;

                    // Thumbnail generation is queued only when the current thumbPath cannot be
                    // read, and the returned path is stored back on the item.
                    if (!FileUtils2.isReadableFile(item.thumbPath))
                        item.thumbPath = FileUtils2.queueStatusThumbnail(item.id, thumbPath);

                    MyStatusHelper.loadMedia(item.id, item.getDisplayPath(true), myStatusImage, null);

                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.mystatus_list_fragment, container, false);
        setInstance(this);
        bindViews(v);

        
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stopping the refresh loop here is what ends the 60-second cycle begun in onResume.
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

        // Removing the task first means repeated resumes never leave two loops running. The first
        // refresh comes one second later.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);

        AppController.getInstance().clearFileTransfers();

        // Each deferred entry is passed to removeItemsFrom with its id list and then removed from
        // the map.
        if(MyStatusHelper.deferredStatuses.size() > 0)
        {
            for (Map.Entry<String, List<String>> entry : MyStatusHelper.deferredStatuses.entrySet())
            {
                String contactId = entry.getKey();
                MyStatusHelper.removeItemsFrom(contactId, entry.getValue());
                MyStatusHelper.deferredStatuses.remove(contactId);
            }
        }

        // Rebinds the current statusItems without reloading them; the refresh task reloads them
        // one second later.
        refreshList(false);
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

    /**
     * With true, the data is rebuilt first. In every case the adapter gets the current
     * statusItems, the list is hidden when there are none, and then its height is recomputed.
     */
    public void refreshList(boolean reloadStatuses)
    {
        if(reloadStatuses)
            reloadStatuses();    
        
        if(adapter == null)
        {
            adapter = new MyStatusAdapter(MainActivity.getInstance());
            buddyList.setAdapter(adapter);
        }

        adapter.setStatuses(statusItems);
        buddyList.setVisibility(statusItems.size() != 0 ? View.VISIBLE : View.GONE);
        MyStatusHelper.fixListHeight(buddyList);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.mlfIvCamera:
                MyStatusHelper.setActive(true);
                break;

            case R.id.mlfIvMenu:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusUpdate);
                break;
                
            case R.id.mlfIvTextCompose:
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusCompose);
                break;
            
            case R.id.mlfRlMyStatusContainer:

                // When own statuses exist, tapping the header opens the player with isFromMyStatus
                // "false"; otherwise it calls setActive(true), the same as the camera button.
                if(statusCount != 0 && hasStatuses)
                {
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.MyStatusPlayer, MessageHelper.toMap("isFromMyStatus", "false"));
                }
                else
                    MyStatusHelper.setActive(true);
                    
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        if(adapterView.getId() == R.id.mlfLvBuddyList)
        {
            adapter.openStatusPlayer(i);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // Returning true consumes the long press, so a mute toggle is never followed by an item
        // click.
        if(adapterView.getId() == R.id.mlfLvBuddyList)
        {
            adapter.toggleMute(i);
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }
}
