/*
 * A to-do message for the message service: title, item title, content, the task it belongs
 * to, the recipients, the page it opens and the image shown beside it.
 */
package kd.fi.fa.business.message;

import java.util.List;

public class FaTodoInfo {

    private String title;
    private String itemTitle;
    private final String content;
    private final String taskId;
    private String detailUrl;
    private final List<Long> userIds;
    private String headImg;
    private String channelNumber;
    private String appNumber;

    public FaTodoInfo(String title, String itemTitle, String content, String taskId, String detailUrl, List<Long> userIds) {
        this.title = title;
        this.itemTitle = itemTitle;
        this.content = content;
        this.taskId = taskId;
        this.detailUrl = detailUrl;
        this.userIds = userIds;
    }

    /**
     * The messaging channel and the app the message is sent for.
     */
    public void setAppInfo(String channelNumber, String appNumber) {
        this.channelNumber = channelNumber;
        this.appNumber = appNumber;
    }

    public String getContent() {
        return content;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }
}
