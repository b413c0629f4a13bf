package com.am1105.yiyun.callback;

/**
 * 倒计时的回调: onProgress 剩余毫秒, onStart 倒计时结束可重新开始
 */
public interface CountDownListener extends DownloadListener2 {
}
