/*
 * Plain Serializable holder of one diary entry's id, text and creation time, all strings that stay
 * null until set.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;

/** One entry of a plant's growth diary. */
public class GrowthDiaryEntity implements Serializable {

    private String diaryId;
    private String content;
    /**
     * Kept as a string; nothing here parses the date or checks its format.
     */
    private String ctime;

    public String getDiaryId() {
        return diaryId;
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }
}
