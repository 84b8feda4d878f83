/*
 * Gson-mapped response of a hotfix query. It holds a status code, a message and an optional data
 * block that describes one patch task: task and patch ids, task creation time, and the file URL,
 * name and MD5.
 */
package com.teltatra.sdk.allin.hotfix.beans;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.annotations.SerializedName;

public class HotfixInfoBean {

    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private DataDTO data;

    /**
     * Only code 1 counts as success. A response with no code field keeps the int default 0 after
     * parsing, so it reads as failure.
     */
    public boolean isSuccess() {
        return code == 1;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataDTO getData() {
        return data;
    }

    /**
     * Patch task details. getData() returns null when the response has no data field, so check
     * isSuccess and null before reading these fields.
     */
    public static class DataDTO {
        @SerializedName("taskId")
        private int taskId;
        @SerializedName("patchId")
        private int patchId;
        @SerializedName("taskCreateTime")
        private long taskCreateTime;
        @SerializedName("fileUrl")
        private String fileUrl;
        @SerializedName("fileName")
        private String fileName;
        @SerializedName("fileMd5")
        private String fileMd5;

        public int getTaskId() {
            return taskId;
        }

        public int getPatchId() {
            return patchId;
        }

        public long getTaskCreateTime() {
            return taskCreateTime;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileMd5() {
            return fileMd5;
        }
    }
}
