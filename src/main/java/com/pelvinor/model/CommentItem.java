/*
 * Holds one comment's user id, name, text, date and URL as strings. getComment is the only
 * accessor that changes the text: it turns newlines into <br/> tags and then returns the comment
 * as plain text through Html.fromHtml.
 */
package com.pelvinor.model;

import android.text.Html;

public class CommentItem {
    private String userId = "";
    private String username = "";
    private String comment = "";
    private String date = "";
    private String url = "";

    public CommentItem(String id, String username, String comment, String date, String url) {
        this.userId = id;
        this.username = username;
        this.comment = comment;
        this.date = date;
        this.url = url;
    }

    public String getId() {
        return this.userId;
    }

    public String getUsername() {
        return this.username;
    }

    public String getComment() {
        // Newlines become <br/> first because Html.fromHtml treats raw newlines as whitespace; the
        // result is stored back into comment, so later calls work on the converted text.
        this.comment = this.comment.replace("\n", "<br/>");
        return Html.fromHtml(this.comment).toString();
    }

    public String getDate() {
        return this.date;
    }

    public String getUrl() {
        return this.url;
    }
}
