/*
 * Feeds a RecyclerView with an optional single header view followed by one row per item of the
 * given list, so every adapter position is the data position plus headerCount(). onBindViewHolder
 * maps positions back, fills each row from either a RelatePostEntity or a CommentEntity, and wires
 * the three listeners with the data position. The list is held by reference, so remove() also
 * changes the caller's list.
 */
package com.dallelin.flowercare.adapter.community;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.CommentEntity;
import com.dallelin.flowercare.entity.community.FeedItem;
import com.dallelin.flowercare.entity.community.RelatePostEntity;
import com.dallelin.flowercare.listener.OnCommentPhotoClickListener;
import com.dallelin.flowercare.listener.OnItemClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.hhcc_common.base.utils.DateUtils;

import java.util.List;

/**
 * Rows of a post's or topic's detail list after an optional header: comments, and related posts
 * shown by their title. Listeners get data positions, the header not counted.
 */
public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * The wildcard element type lets callers pass a list of any FeedItem subtype; remove still
     * works because it takes an index, not an element.
     */
    private final List<? extends FeedItem> items;
    private final int layoutRes;
    /**
     * Null means no header.
     */
    private View header;
    private OnUserPhotoClickListener userPhotoListener;
    private OnCommentPhotoClickListener commentPhotoListener;
    private OnItemClickListener itemClickListener;

    public TopicAdapter(Context context, List<? extends FeedItem> items, int layoutRes) {
        this.context = context;
        this.items = items;
        // A zero layout id falls back to the default comment row; any layout given must hold the
        // five comment_item ids bound below, or findViewById returns null and binding fails.
        this.layoutRes = layoutRes == 0 ? R.layout.lv_community_comment_item : layoutRes;
    }

    public void setOnUserPhotoClickedListener(OnUserPhotoClickListener listener) {
        userPhotoListener = listener;
    }

    public void setOnCommentPhotoClickedListener(OnCommentPhotoClickListener listener) {
        commentPhotoListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void addHeader(View view) {
        header = view;
        // Needs a full refresh because adding the header shifts every data row down by one
        // position.
        notifyDataSetChanged();
    }

    private int headerCount() {
        // Either 0 or 1, so at most one header can exist, always at position 0.
        return header == null ? 0 : 1;
    }

    /** Redraws the row at that list position. */
    public void update(int position) {
        // Takes an adapter position, unlike remove, so a caller holding a data position must add
        // the header count first; with a header, data item 0 is adapter position 1.
        notifyItemChanged(position);
    }

    /** Drops the item at that data position. */
    public void remove(int position) {
        items.remove(position);
        // The notification needs the adapter position: with a header, remove(2) deletes items[2]
        // and reports position 3.
        notifyItemRemoved(position + headerCount());
    }

    @Override
    public int getItemCount() {
        return items.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the header position and type 0 every data row; onCreateViewHolder relies on
        // exactly these two values.
        return position < headerCount() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder reuses the single header view instead of inflating a new one.
        View view = viewType == 1 ? header : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; views are
        // found by id on each bind instead of being cached in the holder.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        if (adapterPosition < headerCount()) {
            // The header view is shown as given and gets no binding.
            return;
        }
        // For example, adapter position 3 with a header gives data position 2.
        final int position = adapterPosition - headerCount();
        View row = holder.itemView;
        ImageView avatar = row.findViewById(R.id.comment_item_avatar);
        TextView name = row.findViewById(R.id.comment_item_name);
        TextView time = row.findViewById(R.id.comment_item_time);
        TextView content = row.findViewById(R.id.comment_item_content);
        ImageView photo = row.findViewById(R.id.comment_item_photo);
        FeedItem item = items.get(position);
        // Rows are recycled, so the photo and avatar visibility are reset on every bind rather
        // than kept from the item the row showed before.
        photo.setVisibility(View.GONE);
        // Related posts show only their title in the name field; time and content are cleared so a
        // recycled comment's text does not stay on screen.
        if (item instanceof RelatePostEntity) {
            RelatePostEntity related = (RelatePostEntity) item;
            avatar.setVisibility(View.GONE);
            name.setText(related.title);
            time.setText("");
            content.setText("");
        } else {
            // Any item that is not a RelatePostEntity must be a CommentEntity, or this cast throws
            // ClassCastException.
            CommentEntity comment = (CommentEntity) item;
            avatar.setVisibility(View.VISIBLE);
            CommentEntity.AuthorBean author = comment.getAuthor();
            // A missing author leaves the name empty and passes a null url to the avatar loader.
            name.setText(author == null ? "" : author.getName());
            ImageLoader.displayImageDP(author == null ? null : author.img_url, avatar, 40);
            time.setText(DateUtils.formatDateTime(comment.ts));
            String text = comment.getContent();
            // A named reply target prefixes the text, e.g. target "A" and content "hi" give "回复 A:
            // hi"; a target with no name leaves the text unchanged.
            if (comment.user != null && comment.user.name != null) {
                text = "回复 " + comment.user.name + ": " + text;
            }
            content.setText(text);
            // Only the first image url is shown; a null or empty list keeps the photo hidden.
            if (comment.getImg_urls() != null && !comment.getImg_urls().isEmpty()) {
                photo.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(comment.getImg_urls().get(0), photo);
            }
        }
        // Each listener gets the data position captured at this bind, not the adapter position.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userPhotoListener != null) {
                    userPhotoListener.onUserPhotoClicked(position);
                }
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentPhotoListener != null) {
                    commentPhotoListener.onCommentPhotoClicked(position);
                }
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when no listener is set, so the long press is not consumed and the
                // system can go on handling it.
                return itemClickListener != null && itemClickListener.onItemLongClick(v, position);
            }
        });
    }
}
