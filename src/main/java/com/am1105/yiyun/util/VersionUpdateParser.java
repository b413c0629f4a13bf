/*
 * Ignores the JSON that XUpdate passes in and builds the update entity from the VersionBean given
 * at construction.
 */
package com.am1105.yiyun.util;

import com.am1105.yiyun.bean.VersionBean;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

/**
 * 版本已经在 FirstActivity 查询过, 这里把结果交给 XUpdate
 */
public class VersionUpdateParser implements IUpdateParser {
    private final VersionBean version;

    public VersionUpdateParser(VersionBean version) {
        this.version = version;
    }

    @Override
    public UpdateEntity parseJson(String json) {
        // Always reports an update, so XUpdate should be started only after the caller has decided
        // one exists; forceUpdate passes through unchanged.
        return new UpdateEntity().setHasUpdate(true)
                .setVersionName(version.versionName)
                .setDownloadUrl(version.downloadurl)
                .setForce(version.forceUpdate);
    }
}
