package com.syteria.kernel.epublib;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzNative;

/** 3D fileModel. */
public class Qz3DModel extends QzNative {

  private final long mDkeHandle;

  /**
   * Protected, so only this package or subclasses create instances; the handle then never changes
   * for the object's life.
   */
  protected Qz3DModel(long dkeHandle) {
    super();
    mDkeHandle = dkeHandle;
  }

  /** 获得文件模型边界. */
  public native QzBox getBoundary();
  /** 获得3D文件信息. */
  public native Qz3DModelInfo[] get3DFileInfo();
  /** 获得文件查看起始位置. */
  public native com.syteria.kernel.QzFlowPosition getBeginPosition();
  /** 获得文件查看结束位置. */
  public native com.syteria.kernel.QzFlowPosition getEndPosition();

  /** 获得3D文件图片. */
  public native String get3DFileImage();

  /** 释放3D文件. */
  public native void free3DModel();
}
