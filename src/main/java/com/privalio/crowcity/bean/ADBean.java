/*
 * Holds one advertised app item exactly as passed to the constructor, plus two download-state
 * flags that start false and change only through their setters. Of the strings, only the item id
 * and the download URL can be read back.
 */
package com.privalio.crowcity.bean;

public class ADBean {

    private String itemId;
    private String topImgUrl;
    private String bottomImgUrl;
    private String downloadUrl;
    private String appName;
    private String packageName;
    private String content;
    //是否正在下载
    private boolean downloadding;
    //是否已下载
    private boolean download;

    /**
     * Takes the strings in order with no checks, so nulls and empty strings are stored as given.
     */
    public ADBean(String itemId, String topImgUrl, String bottomImgUrl, String downloadUrl,
                  String appName, String packageName, String content) {
        this.itemId = itemId;
        this.topImgUrl = topImgUrl;
        this.bottomImgUrl = bottomImgUrl;
        this.downloadUrl = downloadUrl;
        this.appName = appName;
        this.packageName = packageName;
        this.content = content;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadding(boolean downloadding) {
        this.downloadding = downloadding;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}
