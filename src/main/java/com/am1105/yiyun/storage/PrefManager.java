/*
 * Lazily created singleton over several SharedPreferences files, one for each stored value: the
 * login token, a navigation menu id and a startup protocol flag. Each value lives in a preferences
 * file named like its key and is written with commit, so it is on disk when the save method
 * returns. The Context is captured from DemoApplication on the first getInstance call, so that
 * call must come after the application's onCreate.
 */
package com.am1105.yiyun.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.am1105.yiyun.application.DemoApplication;

/**
 * SharedPreferences管理：登录token、菜单id、协议状态
 */
public class PrefManager {
    private final String tag = "DataManager";
    // 单例实例（使用全局ApplicationContext）
    private static PrefManager instance;
    private Context context;

    // ========================= SharedPreference 键 =========================
    private String pathUserKey = "PATH_USER";
    //登录token
    private String tokenKey = "TOKEN";
    private String searchKey = "search";
    private String resKey = "RES";
    //缓存登录信息 键
    public final String  userKey = "KEY_USER";
    public final String userIdKey = "KEY_USER_ID";
    public final String userNameKey = "KEY_USER_NAME";
    public final String userPhoneKey = "KEY_USER_PHONE";
    public final String currentUserIdKey = "KEY_CURRENT_USER_ID";
    public final String lastUserIdKey = "KEY_LAST_USER_ID";

    // ========================= 单例实例（双重检查锁） =========================
    /**
     * 私有构造，禁止外部new
     */
    private PrefManager(Context context) {
        this.context = context;
    }

    /**
     * 单例获取方法（双重检查锁，避免重复创建）
     */
    public static PrefManager getInstance() {
        if (instance == null) {
            synchronized (PrefManager.class) {
                if (instance == null) {
                    instance = new PrefManager(DemoApplication.getInstance());
                }
            }
        }
        return instance;
    }

    // ========================= 登录信息管理 =========================
    /**
     * 保存登录Token
     * @param token 登录Token
     */
    public void saveToken(String token) {
        // 1. 获取SP对象
        SharedPreferences sp = context.getSharedPreferences(tokenKey, 0);
        // 2. 开启编辑模式，存入Token，提交
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(tokenKey).putString(tokenKey, token);//移除并且更新
        //commit(): 同步提交到磁盘
        editor.commit();
    }

    /**
     * 获取登录Token
     * @return 存储的Token（无则返回空字符串）
     */
    public String getToken() {
        // 1. 获取SP对象
        SharedPreferences sp = context.getSharedPreferences(tokenKey, 0);
        // 2. 读取
        return sp.getString(tokenKey, "");
    }


    /**
     * Returns -1 until saveNavId has stored a value.
     */
    public int getNavId() {
        // 1. 获取SP对象
        SharedPreferences sp = context.getSharedPreferences("navid", 0);
        // 2. 读取
        return sp.getInt("navid", -1);
    }

    /**
     * 保存菜单id
     */
    public void saveNavId(int navid) {
        // 1. 获取SP对象
        SharedPreferences sp = context.getSharedPreferences("navid", 0);
        // 2. 开启编辑模式，存入菜单id，提交
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("navid").putInt("navid", navid);//移除并且更新
        //commit(): 同步提交到磁盘
        editor.commit();
    }

    /**
     * 0=没有提交，1=已经提交
     */
    public int getStartProtocol() {
        // 1. 获取SP对象
        SharedPreferences sp = context.getSharedPreferences("startprotacol", 0);
        // 2. 读取
        return sp.getInt("startprotacol", 0);
    }

    /**
     * 标记协议已提交
     */
    public void markStartProtocolShown() {// 1. 获取SP对象
        // Mode 0 is MODE_PRIVATE. This always writes 1 and nothing in this class resets it, so
        // getStartProtocol reads 1 from then on unless the app data is cleared.
        SharedPreferences sp = context.getSharedPreferences("startprotacol", 0);
        // 2. 开启编辑模式，存入标记，提交
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("startprotacol").putInt("startprotacol", 1);//移除并且更新
        //commit(): 同步提交到磁盘
        editor.commit();
    }

}
