/*
 * A mutable holder filled through setters; every field stays null until it is set.
 */
package com.welvodor.breader.commonlib.model;

/**
 * What a share dialog shares: link, titles, icon and description.
 */
public class ShareInfo {
    /**
     * The getter returns null until setLinkurl is called; the same holds for the other fields.
     */
    private String linkurl;
    private String title;
    private String shareTitle;
    private String iconurl;
    private String description;

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
