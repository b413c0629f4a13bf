/*
 * Keeps one shared LoginRepository: the first getInstance call creates it with the given data
 * source, and later calls return that same instance, ignoring their argument.
 */
package com.am1105.yiyun.activity.data;

/**
 * 登录数据仓库(单例)
 */
public class LoginRepository {
    private static volatile LoginRepository instance;
    private final RemoteDataSource dataSource;

    private LoginRepository(RemoteDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static LoginRepository getInstance(RemoteDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }
}
