/*
 * Carries the answer to a new post: its id, the award granted, and one upload token for each
 * photo.
 */
package com.dallelin.flowercare.entity.community;

import java.util.List;

public class SendPostRespEntity {

    public String postId;
    public AwardBean award;
    public List<UploadToken> tokens;

    public String getPostId() { return postId; }
    public AwardBean getAward() { return award; }
    public List<UploadToken> getTokens() { return tokens; }
}
