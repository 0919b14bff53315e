package com.dallelin.flowercare.entity.community;

/** The answer of the combined search: a page of users and a page of posts. */
public class SearchResultData {

    public SearchPageData user;
    public SearchPageData post;

    public SearchPageData getUser() { return user; }
    public SearchPageData getPost() { return post; }
}
