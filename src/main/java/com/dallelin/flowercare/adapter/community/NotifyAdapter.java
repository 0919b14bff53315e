/*
 * Binds notice rows to a RecyclerView through RecyclerListAdapter, which passes in positions as
 * list indexes. Each row shows who the notice is about, its text and time, an unread dot, the
 * attached image when there is one, and a delete button only while a delete listener is set. Three
 * optional listeners receive taps on the photo, the image and the delete button, each with the
 * row's list index. The setters affect rows as they are bound, so they must be called before the
 * list shows or be followed by a refresh.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.NotifyMessage;
import com.dallelin.flowercare.listener.OnCommentPhotoClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.UserSession;

import java.util.List;

/**
 * Rows of notices: admin notifications, conversations (with a delete button) and reminders (with
 * the comment's photo). An unread row shows a dot.
 */
public class NotifyAdapter extends RecyclerListAdapter<NotifyMessage> {

    /**
     * Receives the list index of the conversation whose delete button was tapped.
     */
    public interface OnChatItemDeleteListener {
        void onDeleteClicked(int position);
    }

    private OnUserPhotoClickListener onUserPhotoClickListener;
    private OnCommentPhotoClickListener onCommentPhotoClickListener;
    private OnChatItemDeleteListener onChatItemDeleteListener;

    public NotifyAdapter(Activity activity, List<NotifyMessage> list, int layoutRes) {
        // A layoutRes of 0 selects the default notification row layout.
        super(activity, list, layoutRes == 0 ? R.layout.lv_community_notification_item : layoutRes);
    }

    public void setOnUserPhotoClickedListener(OnUserPhotoClickListener listener) {
        onUserPhotoClickListener = listener;
    }

    public void setOnCommentPhotoClickedListener(OnCommentPhotoClickListener listener) {
        onCommentPhotoClickListener = listener;
    }

    public void setOnChatItemDeleteLintener(OnChatItemDeleteListener listener) {
        onChatItemDeleteListener = listener;
    }

    @Override
    protected void bind(View row, NotifyMessage item, final int position) {
        NotifyMessage.NotifySender sender = item.getSender();
        NotifyMessage.NotifyContent content = item.getContent();
        // A conversation whose last message is mine shows the other user, its target.
        NotifyMessage.NotifyTarget other = sender != null && item.getTarget() != null
                && TextUtils.equals(sender.getId(), UserSession.getHhccUid()) ? item.getTarget() : null;
        // With no sender, the photo is hidden and the name is cleared. When other is set, both
        // photo and name come from the target; for example, a conversation whose last message the
        // user sent shows the person it was sent to.
        ImageView userPhoto = (ImageView) row.findViewById(R.id.notify_item_iv_user);
        userPhoto.setVisibility(sender == null ? View.GONE : View.VISIBLE);
        ImageLoader.displayImage(sender == null ? null : other != null ? other.getImg_url() : sender.getImg_url(), userPhoto);
        ((TextView) row.findViewById(R.id.notify_item_tv_name)).setText(sender == null ? "" : other != null ? other.getName() : sender.getName());
        ((TextView) row.findViewById(R.id.notify_item_tv_content)).setText(content == null ? "" : content.getData());
        ((TextView) row.findViewById(R.id.notify_item_tv_time)).setText(item.getTs());
        // The dot is shown exactly when has_read is false.
        row.findViewById(R.id.notify_item_dot).setVisibility(item.getHas_read() ? View.GONE : View.VISIBLE);
        ImageView image = (ImageView) row.findViewById(R.id.notify_item_iv_image);
        // An image counts only when its url is non-null and non-empty; otherwise the view is
        // hidden and null is passed to the loader.
        boolean hasImage = content != null && !TextUtils.isEmpty(content.getImg_url());
        image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        ImageLoader.displayImage(hasImage ? content.getImg_url() : null, image);
        View delete = row.findViewById(R.id.notify_item_tv_delete);
        // Because delete is shown only while a listener is set, the delete handler below, which
        // calls the listener without a check, can be tapped only then.
        delete.setVisibility(onChatItemDeleteListener == null ? View.GONE : View.VISIBLE);

        // Handlers are installed again on each bind to capture the current position. Taps on the
        // photo and the image are ignored while their listener is null.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onUserPhotoClickListener != null) {
                    onUserPhotoClickListener.onUserPhotoClicked(position);
                }
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCommentPhotoClickListener != null) {
                    onCommentPhotoClickListener.onCommentPhotoClicked(position);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatItemDeleteListener.onDeleteClicked(position);
            }
        });
    }
}
