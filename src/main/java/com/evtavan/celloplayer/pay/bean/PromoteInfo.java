/*
 * Mutable data holder whose text and number fields are only set and read back through plain
 * setters and getters, with no validation.
 */
package com.evtavan.celloplayer.pay.bean;

public class PromoteInfo {
    private String confirm;
    private String targetUrl;
    private String title;
    private int version;
    private String comments;
    private Integer action;

    /**
     * action is a boxed Integer, so this returns null until setAction is called, unlike version,
     * which defaults to 0; callers that unbox it must check for null first.
     */
    public Integer getAction() {
        return action;
    }

    public String getComments() {
        return comments;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
