/*
 * Binds posts to RecyclerView rows through RecyclerListAdapter. Each row shows the author's photo
 * and name, the text, one picture, like and comment counts, a share button and, on the user's own
 * posts, a delete button. The like button first calls the screen's listener and then flips the
 * post's liked flag and count in place. Five optional listeners receive taps with the post's list
 * index, while addAll, remove and update change or redraw the list shared with the caller. A
 * layoutRes of 0 selects the default post layout.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;
import com.dallelin.flowercare.utils.ImageLoader;

import java.util.List;

/**
 * Post and topic rows: author, text, first photo, like (toggled here, the screen tells the
 * backend), comments, share, and delete on the user's own posts.
 */
public class PostAdapter extends RecyclerListAdapter<PostEntity> {

    private OnUserPhotoClickListener onUserPhotoClickListener;
    private OnShareClickListener onShareClickListener;
    private OnPhotoItemClickListener onPhotoItemClickListener;
    private OnPraiseClickListener onPraiseClickListener;
    private OnDeleteClickListener onDeleteClickListener;

    public PostAdapter(Activity activity, List<PostEntity> list, int layoutRes) {
        super(activity, list, layoutRes == 0 ? R.layout.lv_community_post_item : layoutRes);
    }

    public void setOnUserPhotoClickedListener(OnUserPhotoClickListener listener) {
        onUserPhotoClickListener = listener;
    }

    public void setOnShareBtnClickedListener(OnShareClickListener listener) {
        onShareClickListener = listener;
    }

    public void setOnPhotoItemClickedListener(OnPhotoItemClickListener listener) {
        onPhotoItemClickListener = listener;
    }

    public void setOnPraiseClickedListener(OnPraiseClickListener listener) {
        onPraiseClickListener = listener;
    }

    public void setOnDeleteBtnClickedListener(OnDeleteClickListener listener) {
        onDeleteClickListener = listener;
    }

    /**
     * Appends to the list shared with the caller and redraws every row, the header included.
     */
    public void addAll(List<PostEntity> posts) {
        list.addAll(posts);
        notifyDataSetChanged();
    }

    /**
     * position is a list index, as the listeners report it, not an adapter position. The posts
     * after it each move down one index.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows, whatever position is passed.
     */
    public void update(int position) {
        notifyDataSetChanged();
    }

    @Override
    protected void bind(View row, final PostEntity post, final int position) {
        // A post with no author gets an empty name and no photo.
        PostEntity.ByEntity by = post.getBy();
        ImageView userPhoto = (ImageView) row.findViewById(R.id.post_item_iv_user);
        ImageLoader.displayImage(by == null ? null : by.getImg_url(), userPhoto);
        ((TextView) row.findViewById(R.id.post_item_tv_name)).setText(by == null ? "" : by.getName());
        ((TextView) row.findViewById(R.id.post_item_tv_content)).setText(post.getContent());
        final List<String> photos = post.getImg_urls();
        final ImageView photo = (ImageView) row.findViewById(R.id.post_item_iv_photo);
        // The first of img_urls is shown, or else the cover. For example, img_urls [a, b] shows a,
        // empty img_urls with cover c shows c, and with neither the picture is hidden.
        String cover = photos != null && !photos.isEmpty() ? photos.get(0) : post.getCover();
        photo.setVisibility(cover == null || cover.isEmpty() ? View.GONE : View.VISIBLE);
        ImageLoader.displayImage(cover, photo);
        TextView like = (TextView) row.findViewById(R.id.post_item_tv_like);
        // The label prefix differs between liked and not liked and is followed by the count; the
        // selected state follows liked so the styling can change.
        like.setText((post.getLiked() ? "已赞 " : "赞 ") + post.getLike_count());
        like.setSelected(post.getLiked());
        ((TextView) row.findViewById(R.id.post_item_tv_comment)).setText("评论 " + post.getComment_count());
        View delete = row.findViewById(R.id.post_item_tv_delete);
        // Delete needs both an own post and a listener, so the delete handler below, which calls
        // the listener without a check, is reachable only when one is set.
        delete.setVisibility(post.getIsMine() && onDeleteClickListener != null ? View.VISIBLE : View.GONE);

        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onUserPhotoClickListener != null) {
                    onUserPhotoClickListener.onUserPhotoClicked(position);
                }
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only pictures from img_urls report taps, always as picture index 0 along with
                // the view's current width. A picture that comes only from the cover ignores taps.
                if (onPhotoItemClickListener != null && photos != null && !photos.isEmpty()) {
                    onPhotoItemClickListener.onPhotoItemClicked(position, 0, photo.getWidth());
                }
            }
        });
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local toggle runs only when a listener exists, after it has been called. A
                // liked post with 5 likes becomes not liked with 4, and a not-liked post with 5
                // becomes liked with 6. The count is changed before the flag because the sign
                // depends on the old flag.
                if (onPraiseClickListener != null) {
                    onPraiseClickListener.onPraiseClicked(position);
                    post.setLike_count(post.getLike_count() + (post.getLiked() ? -1 : 1));
                    post.setLiked(!post.getLiked());
                    // Redraws every row so this one shows its new label and count.
                    notifyDataSetChanged();
                }
            }
        });
        row.findViewById(R.id.post_item_tv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShareClickListener != null) {
                    onShareClickListener.OnShareBtnClicked(position);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClickListener.onDeleteBtnClicked(v, position);
            }
        });
    }
}
