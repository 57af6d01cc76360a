/*
 * String constants: event ids passed to the analytics calls, such as the download event, and the
 * text shown when a download fails without an exception message.
 */
package com.privalio.crowcity.utils;

public class FinalTags {

    //点击广告图片
    public static final String TJ_CLICK_TOP = "click_top";
    //游戏结束的统计
    public static final String TJ_GAMEOVER = "gameOver";
    //点击广告图片
    public static final String TJ_CLICK_BOTTOM = "click_bottom";
    //点击占位类容
    public static final String TJ_REACTIVITY = "reActivity";
    //点击关闭按钮
    public static final String TJ_CLOSE = "close";
    //下载APP的统计
    public static final String TJ_DOWNLOAD = "download";

    public static final String TJ_OPENFILE = "openFile";

    public static final String ERROR_DOWNLOAD = "下载失败";
}
