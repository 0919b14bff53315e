package com.dallelin.flowercare.entity.community;

/** The answer of the combined search: a page of users and a page of posts. */
public class SearchResultData {

    private SearchPageData user;
    private SearchPageData post;

    public SearchPageData getUser() {
        return user;
    }

    public void setUser(SearchPageData user) {
        this.user = user;
    }

    public SearchPageData getPost() {
        return post;
    }

    public void setPost(SearchPageData post) {
        this.post = post;
    }
}
