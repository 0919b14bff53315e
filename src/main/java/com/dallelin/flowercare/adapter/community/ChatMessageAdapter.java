/*
 * Binds the messages of a conversation to a ListView. A message counts as the user's own when its
 * sender's id equals UserSession's uid; such rows are aligned to the end side and all others to
 * the start. Each row shows the sender's photo and name and the message text, with empty text
 * standing in for a missing sender or content. Taps on a photo go to the listener set through
 * setOnUserPhotoClickedListener, along with the message's index.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.ChatMessage;
import com.dallelin.flowercare.entity.community.NotifyMessage;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.UserSession;

import java.util.List;

/** The messages of a conversation; the user's own messages sit on the right. */
public class ChatMessageAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<ChatMessage> messages;
    /**
     * Optional; until it is set, taps on a photo do nothing.
     */
    private OnUserPhotoClickListener onUserPhotoClickListener;

    public ChatMessageAdapter(Activity activity, List<ChatMessage> messages, int layoutRes) {
        this.activity = activity;
        this.messages = messages;
    }

    public void setOnUserPhotoClickedListener(OnUserPhotoClickListener listener) {
        onUserPhotoClickListener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // A row is inflated once and then recycled, which is why alignment, texts and the click
        // handler are all set again below for every position.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.lv_chat_message_item, parent, false);
        }
        ChatMessage message = messages.get(position);
        NotifyMessage.NotifySender sender = message.getSender();
        // A message with no sender is never treated as the user's own.
        boolean mine = sender != null && UserSession.getHhccUid().equals(sender.getId());
        ((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
        ImageView userPhoto = (ImageView) row.findViewById(R.id.chat_item_iv_user);
        ImageLoader.displayImage(sender == null ? null : sender.getImg_url(), userPhoto);
        ((TextView) row.findViewById(R.id.chat_item_tv_name)).setText(sender == null ? "" : sender.getName());
        ((TextView) row.findViewById(R.id.chat_item_tv_content)).setText(message.getContent() == null ? "" : message.getContent().getData());
        // A new handler is made on each call so it captures this row's current position. The
        // listener field is read at tap time, so a listener set later still takes effect.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onUserPhotoClickListener != null) {
                    onUserPhotoClickListener.onUserPhotoClicked(position);
                }
            }
        });
        return row;
    }
}
