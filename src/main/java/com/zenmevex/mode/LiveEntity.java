/*
 * Serializable record of a user's live streams, whose helpers read which addresses are non-empty.
 */
package com.zenmevex.mode;

import com.blankj.utilcode.util.StringUtils;

import java.io.Serializable;

public class LiveEntity implements Serializable {

    public int userId;//用户ID
    public String name;//用户昵称
    public String audio;//拉流地址，如果有的话
    public String video;//拉流地址，如果有的话

    public boolean isOpen() {
        return !StringUtils.isEmpty(audio) || !StringUtils.isEmpty(video);
    }

    /**
     * Video wins: 1 if video is set, 2 for audio only, 0 if both are empty.
     */
    public int getShow() {
        if (!StringUtils.isEmpty(video)){
            return 1;
        }
        if (!StringUtils.isEmpty(audio)){
            return 2;
        }
        return 0;
    }

    /**
     * Only audio is checked when non-empty; the "PC" match is case-sensitive.
     */
    public boolean isPc() {
        if (!StringUtils.isEmpty(audio)) {
            return audio.indexOf("PC") > -1;
        }
        if (!StringUtils.isEmpty(video)) {
            return  video.indexOf("PC") > -1;
        }
        return false;
    }
}
