/*
 * Requests the community banners, then turns the answer text into a list of banners. From that
 * list it builds the image addresses in the same order, and for a tapped banner it opens either a
 * post screen or a web page. Callers chain the steps as getBanner, then parseBannerData, then
 * parseBannerUrl, then parseJumpPage.
 */
package com.dallelin.flowercare.utils;

import android.app.Activity;
import android.content.Intent;

import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.community.BannerEntity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/** The community banners: loading them, their images, and the page a banner opens. */
public class BannerUtils {

    public static void getBanner(String service, ApiCallback callback) {
        // A GET on "sns/banner" with no parameters, through the BBS client; the answer reaches the
        // callback.
        ApiClient.postBBS(service, "GET", "sns/banner", null, callback);
    }

    public static List<BannerEntity> parseBannerData(String data) {
        return JsonUtils.parseArray(data, BannerEntity.class);
    }

    /**
     * One address per banner, in list order, so index i of the result matches banner i; a null
     * list gives an empty list.
     */
    public static ArrayList<String> parseBannerUrl(List<BannerEntity> banners) {
        ArrayList<String> urls = new ArrayList<>();
        if (banners != null) {
            for (BannerEntity banner : banners) {
                urls.add(banner.getImg_url());
            }
        }
        return urls;
    }

    public static void parseJumpPage(Activity activity, BannerEntity banner) {
        // Only the type "post" opens the post screen, with the target as "postId"; any other type,
        // null included, opens the target as a web address.
        if ("post".equals(banner.getType())) {
            activity.startActivity(new Intent(activity, PostDetailActivity.class).putExtra("postId", banner.getTarget()));
        } else {
            WebNavigator.startWebActivity(activity, banner.getTarget());
        }
    }
}
