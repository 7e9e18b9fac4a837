/*
 * Carries one notification as Gson reads it; each field starts as "" or false, and that value
 * stays when the JSON lacks the key.
 */
package com.welleno.model;

/**
 * One notification, filled by Gson. params holds the order id; title is HTML.
 */
public class ItemNotification {
    private String id = "";
    private String params = "";
    private Boolean unread = false;
    private String created_time = "";
    private String from_name = "";
    private String from_avatar = "";
    private String title = "";
    private Boolean show_sender = false;

    public ItemNotification(){}

    public String getId() {
        return id;
    }
    public String getParams() {
        return params;
    }
    public Boolean getUnread() {
        return unread;
    }
    /**
     * The only setter; every other field keeps what Gson read.
     */
    public void setUnread(Boolean unread) {
        this.unread = unread;
    }
    public String getCreatedTime() {
        return created_time;
    }
    public String getFromName() {
        return from_name;
    }
    public String getFromAvatar() {
        return from_avatar;
    }
    public String getTitle() {
        return title;
    }
    public Boolean getShowSender() {
        return show_sender;
    }
}
