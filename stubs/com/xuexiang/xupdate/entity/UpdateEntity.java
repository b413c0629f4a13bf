// Stand-in for XUpdate's UpdateEntity: what the update dialog shows and downloads.
package com.xuexiang.xupdate.entity;

/**
 * Only four of the library's UpdateEntity fields exist here; XUpdate's class also carries the
 * version code, update content, size and MD5, so nothing here can set or show them.
 */
public class UpdateEntity {
    private boolean hasUpdate, force;
    private String versionName, downloadUrl;

    public UpdateEntity setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
        return this;
    }

    public UpdateEntity setForce(boolean force) {
        this.force = force;
        return this;
    }

    public UpdateEntity setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public UpdateEntity setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public boolean isForce() {
        return force;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
