package com.dallelin.flowercare.entity.community;

import java.util.List;

/** One page of search results: the rows, the total count, the page limit and the search id. */
public class SearchPageData {

    private int count;
    private int limit;
    private String sid;
    private List<PostInfo> data;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public List<PostInfo> getData() {
        return data;
    }

    public void setData(List<PostInfo> data) {
        this.data = data;
    }
}
