/*
 * Binds search, recommendation and official-list results, whether users or posts, each with an
 * optional picture and a name in which every occurrence of the keyword is coloured. Rows of type
 * "user" hide the like and comment counts. A layoutRes of 0 selects the default search row.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.PostInfo;
import com.dallelin.flowercare.utils.HtmlUtil;
import com.dallelin.flowercare.utils.ImageLoader;

import java.util.List;

/** Rows of users or posts from search, recommendation and official lists, the keyword marked. */
public class SearchResultAdapter extends RecyclerListAdapter<PostInfo> {

    /**
     * Starts empty, so nothing is highlighted until setKeyword is called. Null also turns
     * highlighting off, because TextUtils.isEmpty covers it.
     */
    private String keyword = "";

    public SearchResultAdapter(Activity activity, List<PostInfo> list, int layoutRes) {
        super(activity, list, layoutRes == 0 ? R.layout.lv_community_search_item : layoutRes);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void bind(View row, PostInfo item, int position) {
        ImageView image = (ImageView) row.findViewById(R.id.search_item_iv);
        image.setVisibility(TextUtils.isEmpty(item.getImg_url()) ? View.GONE : View.VISIBLE);
        ImageLoader.displayImage(item.getImg_url(), image);
        // Matching runs on the name as returned by HtmlUtil.fatchHtmlContent, so the spans line up
        // with the text that is shown.
        SpannableString name = new SpannableString(HtmlUtil.fatchHtmlContent(item.getName()).toString());
        if (!TextUtils.isEmpty(keyword)) {
            // Each search resumes past the previous match, so matches never overlap. For example,
            // keyword "aa" in "aaaa" marks 0 to 2 and 2 to 4. Matching is case-sensitive.
            for (int i = name.toString().indexOf(keyword); i >= 0; i = name.toString().indexOf(keyword, i + keyword.length())) {
                name.setSpan(new ForegroundColorSpan(Color.rgb(0x4c, 0xaf, 0x50)), i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        ((TextView) row.findViewById(R.id.search_item_tv_name)).setText(name);
        TextView counts = (TextView) row.findViewById(R.id.search_item_tv_count);
        counts.setVisibility("user".equals(item.getType()) ? View.GONE : View.VISIBLE);
        counts.setText("赞 " + item.getLike_count() + "  评论 " + item.getCmt_count());
    }
}
