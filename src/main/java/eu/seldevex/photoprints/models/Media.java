/*
 * Holds one media entry as plain mutable fields, each read and written through its own getter and
 * setter with no checks or logic. Every field is a String, int or boolean, so Java serialization
 * can write the whole object, and fields that are never set stay null, 0 or false.
 */
package eu.seldevex.photoprints.models;

import java.io.Serializable;

/**
 * One photo, video, album or download. A basket entry holds "file://" plus the absolute
 * path in path and the absolute path in data. There is no equals: lists remove entries by identity.
 */
public class Media implements Serializable {
    /**
     * Null until set: an entry built with only setData, as the job steps build one, has no id.
     */
    private String id;
    private String name;
    private String createdTime;
    private String coverPhoto;
    private String bucketName;
    /**
     * The job steps build basket entries with only this field set and read it back as each basket
     * photo's file path, so code that compares basket contents depends on this value.
     */
    private String data;
    private String path;
    private String title;
    private int count;
    private int bucketId;
    /**
     * False unless set, so an entry built without setVideo reads as not a video.
     */
    private boolean video;
    private boolean checked;
    private boolean deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
