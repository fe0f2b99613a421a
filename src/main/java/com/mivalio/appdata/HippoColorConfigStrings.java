/*
 * Holds constant hex colour strings in #RRGGBB form, grouped by screen area: action bar, channel
 * list, chat view, message input and the two message bubble kinds. Interface fields are implicitly
 * public static final.
 */
package com.mivalio.appdata;

public interface HippoColorConfigStrings {

    /**
     * The same green is repeated as separate literals here and in the action bar, FROM bubble and
     * read marker, so changing the theme means editing each one.
     */
    String HIPPO_THEME_COLOR_PRIMARY = "#3CAF78";
    String HIPPO_THEME_COLOR_SECONDARY = "#3CAF78";

    String HIPPO_TEXT_COLOR_PRIMARY = "#000000";

    String HIPPO_ACTION_BAR_BG = "#3CAF78";
    String HIPPO_ACTION_BAR_TEXT = "#ffffff";

    String HIPPO_CHANNEL_BG = "#ffffff";
    String HIPPO_CHANNEL_DATE_TEXT = "#c7c7c7";

    String HIPPO_CHAT_BG = "#ffffff";
    String HIPPO_CHAT_DATE_TEXT = "#7c7c7c";

    String HIPPO_TYPE_MESSAGE_BG = "#ffffff";
    String HIPPO_TYPE_MESSAGE_HINT = "#c7c7c7";
    String HIPPO_TYPE_MESSAGE_TEXT = "#2c2333";

    String HIPPO_BG_MESSAGE_YOU = "#ffffff";
    String HIPPO_PRIMARY_TEXT_MSG_YOU = "#000000";
    String HIPPO_SECONDARY_TEXT_MSG_YOU = "#8e8e8e";

    String HIPPO_BG_MESSAGE_FROM = "#3CAF78";
    String HIPPO_PRIMARY_TEXT_MSG_FROM = "#ffffff";
    String HIPPO_SECONDARY_TEXT_MSG_FROM = "#ffffff";

    String HIPPO_BORDER_COLOR = "#c7c7c7";

    String HIPPO_MESSAGE_READ = "#3CAF78";

}
