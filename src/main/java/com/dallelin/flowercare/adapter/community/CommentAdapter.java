package com.dallelin.flowercare.adapter.community;

import android.content.Context;

import com.dallelin.flowercare.entity.community.CommentEntity;

import java.util.List;

/** The comments under a post, after the post as header. */
public class CommentAdapter extends TopicAdapter {

    public CommentAdapter(Context context, List<CommentEntity> comments, int layoutRes) {
        super(context, comments, layoutRes);
    }
}
