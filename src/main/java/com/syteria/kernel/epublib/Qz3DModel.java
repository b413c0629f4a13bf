/*
 * Wraps one native handle for a 3D model. Each getter calls Qz3DModelEngine.of(handle) on every
 * call and returns one field from it. free3DModel passes the same handle to QzNative.freeHandle.
 * The constructor is protected, so only subclasses or code in the same package can create one.
 */
package com.syteria.kernel.epublib;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzNative;

/** 3D fileModel. */
public class Qz3DModel extends QzNative {

  /**
   * The handle is final, so an instance stays bound to one model, and every getter and free3DModel
   * use it.
   */
  private final long mDkeHandle;

  protected Qz3DModel(long dkeHandle) {
    super();
    mDkeHandle = dkeHandle;
  }

  /** 获得文件模型边界. */
  public QzBox getBoundary() { return Qz3DModelEngine.of(mDkeHandle).boundary; }
  /** 获得3D文件信息. */
  public Qz3DModelInfo[] get3DFileInfo() { return Qz3DModelEngine.of(mDkeHandle).files; }
  /** 获得文件查看起始位置. */
  public com.syteria.kernel.QzFlowPosition getBeginPosition() { return Qz3DModelEngine.of(mDkeHandle).begin; }
  /** 获得文件查看结束位置. */
  public com.syteria.kernel.QzFlowPosition getEndPosition() { return Qz3DModelEngine.of(mDkeHandle).end; }

  /** 获得3D文件图片. */
  public String get3DFileImage() { return Qz3DModelEngine.of(mDkeHandle).image; }

  /** 释放3D文件. */
  public void free3DModel() { QzNative.freeHandle(mDkeHandle); }
}
