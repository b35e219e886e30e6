/*
 * Shows details of one chat message. setChatInfo stores the message, and bindViews themes the
 * layout, places that message alone in a MessageAdapter list, fills the delivered-at time and
 * shows a download prompt when the message is flagged unsupported. Because info is read only in
 * bindViews, the message has to be set before the view is created. A static instance is set on
 * attach and cleared on detach only while it still points to this fragment, so isActive can ask
 * from anywhere whether this screen is running.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class ChatInfoFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The message on display; stays null until setChatInfo receives a ChatHelper.ChatMessage.
     */
    private ChatHelper.ChatMessage info;
    private TextView readAtText, deliveredAtText, ftInfoText, notSupportedText;

    private static ChatInfoFragment instance;

    private static void setInstance(ChatInfoFragment instance) {
        ChatInfoFragment.instance = instance;
    }

    public static ChatInfoFragment getInstance() {
        return instance;
    }

    /**
     * False when no fragment is attached; otherwise it follows BaseFragment.isCurrentlyActive,
     * which is true between onStart and onStop.
     */
    public static boolean isActive() {
        return instance != null && instance.isCurrentlyActive();
    }

    /**
     * Nothing on this screen takes back for itself, so back always leaves it.
     */
    public boolean handleBackPress() {
        return false;
    }

    public ChatInfoFragment() {
        super();
        // ChatInfo is not among the types BaseFragment.onStart skips, so starting this screen
        // records ChatInfo as the last selected type.
        this.contentType = ChatHelper.ScreenType.ChatInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_info_fragment, container, false);

        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        RelativeLayout rootView = (RelativeLayout) v.findViewById(R.id.chatInfoRlRoot);

        recyclerView = v.findViewById(R.id.chatInfoRvChat);
        LinearLayout chatInfoHolder = (LinearLayout) v.findViewById(R.id.chatInfoLlChatInfoHolder);
        LinearLayout ftInfoHolder = (LinearLayout) v.findViewById(R.id.chatInfoLlFtInfoHolder);
        LinearLayout notSupportedHolder = (LinearLayout) v.findViewById(R.id.chatInfoLlVerNotSupportedHolder);

        ImageView readIndicator = (ImageView) v.findViewById(R.id.chatInfoIvReadIndicator);
        ImageView deliveredIndicator = (ImageView) v.findViewById(R.id.chatInfoIvDeliveredIndicator);

        readIndicator.setColorFilter( Color.BLUE );
        deliveredIndicator.setColorFilter( Color.GRAY );

        TextView readAtLabel = (TextView) v.findViewById(R.id.chatInfoTvReadAtLabel);
        TextView deliveredAtLabel = (TextView) v.findViewById(R.id.chatInfoTvDeliveredAtLabel);
        TextView ftInfoLabel = (TextView) v.findViewById(R.id.chatInfoTvFtInfoLabel);
        TextView notSupportedLabel = (TextView) v.findViewById(R.id.chatInfoTvVerNotSupportedLabel);

        LinearLayout readHolder = (LinearLayout) v.findViewById(R.id.chatInfoLlReadHolder);
        readAtText = (TextView) v.findViewById(R.id.chatInfoTvReadAt);
        deliveredAtText = (TextView) v.findViewById(R.id.chatInfoTvDeliveredAt);
        ftInfoText = (TextView) v.findViewById(R.id.chatInfoTvFtInfo);
        notSupportedText = (TextView) v.findViewById(R.id.chatInfoTvVerNotSupported);
        Button downloadBtn = (Button) v.findViewById(R.id.chatInfoBtnDownload);

        rootView.setBackgroundColor(MainActivity.getThemeColorAccent());
        chatInfoHolder.setBackground( ImageUtils.createRoundRectDrawable(MainActivity.getHighlightColor(), 5) );
        readAtLabel.setTextColor( MainActivity.getDisplayNameColor() );
        deliveredAtLabel.setTextColor( MainActivity.getDisplayNameColor() );
        ftInfoLabel.setTextColor( MainActivity.getDisplayNameColor() );
        readAtText.setTextColor( MainActivity.getLastMsgTextColor() );
        deliveredAtText.setTextColor( MainActivity.getLastMsgTextColor() );
        ftInfoText.setTextColor( MainActivity.getLastMsgTextColor() );

        // The adapter survives view recreation while the layout manager and views are rebuilt on
        // each call, so a recreated view reuses the same adapter.
        if ( adapter == null ) {
            adapter = new MessageAdapter(getActivity());
        }
        layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // With no message set, the list stays empty and every row keeps its layout defaults.
        if ( info == null ) {
            return;
        }

        List<ChatHelper.ChatMessage> dataSet = new ArrayList<>();
        dataSet.add( info );

        String deliveredDateStr = AppUtils.formatCustom("dd MMM, hh:mm aa", info.time);
        deliveredDateText( deliveredDateStr );

        // The read and file-transfer rows are hidden in every case, so readAtText and ftInfoText
        // get colours here but never any text.
        readHolder.setVisibility( View.GONE );
        ftInfoHolder.setVisibility( View.GONE );

        // The message text and the Download button listener are set only in this branch; for a
        // supported message the button gets no listener here.
        if ( info.isUnsupported ) {
            notSupportedHolder.setVisibility( View.VISIBLE );

            notSupportedLabel.setTextColor( MainActivity.getDisplayNameColor() );
            notSupportedText.setTextColor( MainActivity.getLastMsgTextColor() );

            notSupportedText.setText( "This message not supported in this version" );
            notSupportedText.append( " - Click the \"Download\" button to get the latest version" );
            downloadBtn.setOnClickListener( v1 -> AppUtils.openPlayStore(MainActivity.getInstance()) );

        } else {
            notSupportedHolder.setVisibility( View.GONE );
        }

        // The single-element list goes to the adapter tagged "chatinfo"; the other arguments are
        // passed as fixed values.
        adapter.setData(dataSet, null, false, "", true, "chatinfo");

        return;
    }

    /*
     **  Shows the delivered-at time
     */
    private void deliveredDateText( String text ) {
        deliveredAtText.setText( text );
    }

    @Override
    public void onStart() {
        super.onStart();

        MainActivity.getInstance().showTitle( LanguageManager.getLocalized("", "Chat info"), null );
    }

    /**
     * Any value that is not a ChatMessage, null included, is ignored and keeps the message set
     * before.
     */
    public void setChatInfo(Object info)
    {
        if ( info instanceof ChatHelper.ChatMessage ) {
            this.info = (ChatHelper.ChatMessage) info;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Set before super.onAttach, so getInstance and isActive see this fragment from the start
        // of attachment.
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        // The check keeps a newer ChatInfoFragment that attached later from being cleared when an
        // older one detaches.
        if ( instance == this ) {
            setInstance(null);
        }
        super.onDetach();
    }

    /**
     * bindViews gives no view this fragment as its click listener, so this handler is not reached
     * from there.
     */
    @Override
    public void onClick(View view) {

    }
}
