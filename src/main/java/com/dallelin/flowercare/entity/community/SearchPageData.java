package com.dallelin.flowercare.entity.community;

import java.util.List;

/** One page of search results: the rows, the total count, the page limit and the search id. */
public class SearchPageData {

    public int count;
    public int limit;
    public String sid;
    public List<PostInfo> data;

    public int getCount() { return count; }
    public int getLimit() { return limit; }
    public String getSid() { return sid; }
    public List<PostInfo> getData() { return data; }
}
