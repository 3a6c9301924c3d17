package com.brasanor.guard.model;

/**
 * A title with a content line and a detail line. InfoFragment keeps the device name, status code and
 * register date in it.
 */
public class BranchBrief {

    private String title;
    private String content;
    private String detail;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
