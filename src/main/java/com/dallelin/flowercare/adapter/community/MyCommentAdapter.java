/*
 * Fills each of my-comment rows with the comment text, its time and the title of the post it
 * belongs to, or an empty title when the post is missing.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.MyCommentEntity;

import java.util.List;

/** Rows of my comments: the text, its time and the post it was written under. */
public class MyCommentAdapter extends RecyclerListAdapter<MyCommentEntity> {

    public MyCommentAdapter(Activity activity, List<MyCommentEntity> list, int layoutRes) {
        super(activity, list, layoutRes);
    }

    @Override
    protected void bind(View row, MyCommentEntity item, int position) {
        ((TextView) row.findViewById(R.id.comment_item_tv_content)).setText(item.getContent());
        ((TextView) row.findViewById(R.id.comment_item_tv_time)).setText(item.getTs());
        ((TextView) row.findViewById(R.id.comment_item_tv_post)).setText(item.getPost() == null ? "" : item.getPost().getTitle());
    }
}
