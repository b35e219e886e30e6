/*
 * Builds a list of chat attachments on a background thread, either for one contact chosen through
 * setTarget or for every contact from AppController. mediaMode selects image, audio and video
 * items; otherwise only FtFile attachments are listed. loadTarget or loadAllTargets fills the
 * items list. groupByMonth then sorts it newest first and keeps a month header only on the first
 * item of each month, and the listener receives the list on the main thread. setTarget must run
 * before execute, because doInBackground reads the fields it sets.
 */
package com.pelvino.triton;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvino.triton.apputils.ImageUtils;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MediaLoadTask extends AsyncTask<Void, Integer, Void>
{
    private static final DateFormat monthFormat = new SimpleDateFormat("MMMM");
    private static final DateFormat monthYearFormat = new SimpleDateFormat("MMMM-yy");

    private List<ChatHelper.MediaItem> items = new ArrayList<ChatHelper.MediaItem>();
    private boolean singleTarget;
    private ChatHelper.Contact target = null;
    /**
     * Left null here, so loadAllTargets fills it from AppController's contact list.
     */
    private List<ChatHelper.Contact> targets = null;
    private boolean mediaMode;
    /**
     * Set when doInBackground catches an exception and reported to the listener as success false.
     */
    private boolean failed = false;

    /**
     * Captured when the task is created. isCurrentMonth compares against this moment and reuses
     * tempCalendar instead of creating a Calendar per item.
     */
    private final Calendar currentCalendar = Calendar.getInstance();
    private final Calendar tempCalendar = Calendar.getInstance();

    private final MediaLoadTask.OnMediaLoadedListener callback;

    public MediaLoadTask(MediaLoadTask.OnMediaLoadedListener callback)
    {
        super();
        this.callback = callback;
    }

    /**
     * A timestamp in the current year gets the full month name; one from another year gets the
     * month name, a hyphen and the two-digit year. The result is the key that groupByMonth
     * compares.
     */
    private String formatDate(long timestamp)
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);

        c.setTimeInMillis(timestamp);

        if (c.get(Calendar.YEAR) == year)
        {
            return (monthFormat.format(new Date(timestamp)));
        }

        return (monthYearFormat.format(new Date(timestamp)));
    }

    /**
     * Cancellation is checked once per contact, so a cancelled task still finishes the current
     * conversation. A message qualifies only if its attachment path is non-empty and it is neither
     * deleted nor hidden.
     */
    private void loadAllTargets()
    {
        ChatHelper.Contact thread;
        String msgKey;
        ChatHelper.Conversation chat;
        ChatHelper.MediaItem entry;
        File f;

        if (this.targets == null || this.targets.size() == 0)
        {
            targets = AppController.getInstance().getContacts(true);
        }

        int i = 0;

        while (i < this.targets.size() && !isCancelled())
        {
            thread = this.targets.get(i);

            msgKey = AppController.getInstance().resolveChatKey(thread.mobileNo, thread.groupId);
            chat = AppController.getInstance().findChat(msgKey);

            if (chat != null && chat.messages.size() != 0)
            {
                for (ChatHelper.ChatMessage m : chat.messages)
                {
                    if (m.attachment != null &&
                            !TextUtils.isEmpty(m.attachment.path) &&
                            !m.deleted &&
                            !m.isHidden)
                    {
                        // In media mode, file and document-share messages are skipped. Any other
                        // type outside image, audio and video keeps whatever kind a new MediaItem
                        // has.
                        if (mediaMode)
                        {
                            if (m.type == ChatHelper.MessageType.FtFile ||          // file entries are listed in file mode
                                    m.type == ChatHelper.MessageType.DocShare)
                                continue;

                            entry = new ChatHelper.MediaItem();

                            switch (m.type)
                            {
                                case FtImage:
                                    entry.kind = ChatHelper.MediaType.Image;
                                    break;
                                case FtAudio:
                                    entry.kind = ChatHelper.MediaType.Audio;
                                    break;
                                case FtVideo:
                                    entry.kind = ChatHelper.MediaType.Video;
                                    break;
                            }

                            entry.path = m.attachment.path;
                            entry.name = m.attachment.name;
                            entry.id = m.id;

                            f = new File(m.attachment.path);
                        }
                        else
                        {
                            // File mode keeps FtFile messages only and marks them as Other.
                            if (m.type != ChatHelper.MessageType.FtFile)
                                continue;

                            entry = new ChatHelper.MediaItem();
                            entry.kind = ChatHelper.MediaType.Other;
                            entry.path = m.attachment.path;
                            entry.name = m.attachment.name;
                            entry.id = m.id;

                            f = new File(m.attachment.path);
                        }

                        entry.time = m.time;
                        entry.fullPath = ImageUtils.getDisplayPath(f.getPath());
                        // The header starts as the month string; groupByMonth later clears it,
                        // keeps it or replaces it.
                        entry.header = formatDate(entry.time);

                        items.add(entry);
                    }
                }
            }

            i++;
        }
    }

    /**
     * Applies the same filtering as loadAllTargets to one conversation, with two differences:
     * document shares are excluded before the mode check, and cancellation is checked per message.
     * In media mode the switch's default skips any type other than image, audio and video.
     */
    private void loadTarget(String jid, String domain)
    {
        String cid = AppController.getInstance().resolveChatKey(jid, domain);

        ChatHelper.Conversation chat = AppController.getInstance().findChat(cid);
        ChatHelper.MediaItem entry;
        File f;

        if (chat != null && !(chat.messages == null || chat.messages.size() == 0))
        {
            for (ChatHelper.ChatMessage m : chat.messages)
            {
                if (isCancelled())
                    return;

                if (m.attachment != null &&
                    !TextUtils.isEmpty(m.attachment.path) &&
                    m.type != ChatHelper.MessageType.DocShare &&
                    !m.deleted && !m.isHidden)
                {
                    if (mediaMode)
                    {
                        if (m.type == ChatHelper.MessageType.FtFile)
                            continue;

                        entry = new ChatHelper.MediaItem();

                        switch (m.type)
                        {
                            case FtImage:
                                entry.kind = ChatHelper.MediaType.Image; break;
                            case FtAudio:
                                entry.kind = ChatHelper.MediaType.Audio;break;
                            case FtVideo:
                                entry.kind = ChatHelper.MediaType.Video;break;
                            case FtFile:
                                entry.kind = ChatHelper.MediaType.Other;break;
                            default:
                                continue;
                        }

                        entry.path = m.attachment.path;
                        entry.name = m.attachment.name;
                        entry.id = m.id;

                        f = new File(m.attachment.path);
                    }
                    else
                    {
                        if (m.type != ChatHelper.MessageType.FtFile)
                            continue;

                        entry = new ChatHelper.MediaItem();
                        entry.kind = ChatHelper.MediaType.Other;
                        entry.path = m.attachment.path;
                        entry.name = m.attachment.name;
                        entry.id = m.id;

                        f = new File(m.attachment.path);
                    }

                    entry.time = m.time;
                    entry.fullPath = ImageUtils.getDisplayPath(f.getPath());
                    entry.header = formatDate(entry.time);

                    items.add(entry);
                }
            }
        }
    }

    /**
     * True only when both the year and the month match the moment the task was created.
     */
    private boolean isCurrentMonth(long entryDate)
    {
        tempCalendar.setTimeInMillis(entryDate);

        if (currentCalendar.get(Calendar.YEAR) == tempCalendar.get(Calendar.YEAR))
        {
            if (currentCalendar.get(Calendar.MONTH) == tempCalendar.get(Calendar.MONTH))
                return true;
        }

        return false;
    }

    /**
     * Sorts newest first, then walks the list holding the previous item's month string. The first
     * item keeps its header, or gets "Current Month" when it falls in the current month. Any later
     * item whose header matches the previous one gets null, so only the first item of each month
     * shows a header. For headers April, April, March the result is April (or Current Month),
     * null, March. A cancel during the walk leaves the list partly grouped.
     */
    private void groupByMonth()
    {
        String month = null;

        Collections.sort(items, (x, y) -> Long.compare(y.time, x.time));

        for (ChatHelper.MediaItem entry : items)
        {
            if (isCancelled())
                return;

            if (month == null)
            {
                month = entry.header;

                if (isCurrentMonth(entry.time))
                    entry.header = "Current Month";

                continue;
            }

            if (month.equals(entry.header))
            {
                month = entry.header;
                entry.header = null;
                continue;
            }

            month = entry.header;
        }
    }

    /**
     * Each run starts from a new list. Exceptions are caught, and the callback then reports failure
     * with whatever was gathered before it. The single-target path needs a non-null target, which
     * setTarget ensures.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            if (this.items != null)
            {
                if (!items.isEmpty())
                    this.items.clear();

                this.items = null;
            }

            items = new ArrayList<ChatHelper.MediaItem>();

            if (singleTarget)
                loadTarget(target.mobileNo, target.groupId);
            else
                loadAllTargets();

            // Grouping is skipped after a cancel, so a cancelled run leaves items in load order
            // with their raw month headers.
            if (!isCancelled())
            {
                groupByMonth();
            }
        }
        catch (Exception ex)
        {
            failed = true;
        }

        return null;
    }

    /**
     * Runs on the main thread and hands the listener the task's own list, not a copy.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        callback.onResult(!failed, isCancelled(), items);
    }

    /**
     * Reports an interim result with success false and the list as gathered so far.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        callback.onResult(false, isCancelled(), items);
    }

    /**
     * A null target selects all contacts; otherwise only that contact's conversation is read.
     * mediaMode applies to both paths.
     */
    public void setTarget(ChatHelper.Contact target, boolean mediaMode)
    {
        if (target != null)
            this.singleTarget = true;
        else
        {
            this.singleTarget = false;
            target = null;
        }

        this.target = target;
        this.mediaMode = mediaMode;
    }

    /**
     * success is false after an exception and for interim progress reports; cancelled reflects
     * isCancelled at the time of the call.
     */
    public interface OnMediaLoadedListener
    {
        void onResult(boolean success, boolean cancelled, List<ChatHelper.MediaItem> mediaEntryList);
    }
}
