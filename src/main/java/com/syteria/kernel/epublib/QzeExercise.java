/*
 * Wraps an exercise handle and exposes its model, id, flow range, boundary and cells. Each
 * accessor calls QzeExerciseEngine.of(mExercisePageHandle) again on every call instead of caching
 * the result. Cells are addressed by index from 0 to getExerciseCellCount() - 1.
 * getExerciseCellType and getExerciseCellBoundary index the cells array directly, so an index
 * outside that range throws ArrayIndexOutOfBoundsException, while renderExerciseCell passes the
 * index on unchecked. getHeight rounds the boundary's mY1 minus mY0 to an int: mY0 = 10.25 and mY1
 * = 50.75 give 40.5, which Math.round turns into 41.
 */
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzPos;

/** 习题. */
public class QzeExercise {
  /** 习题结果内部handle. */
  private final long mExercisePageHandle;
  /** 文件正文handle. */
  private final long mDkePageHandle;

  /** 构造函数. */
  public QzeExercise(long exercisePageHandle, long dkePageHandle) {
    super();
    // The exercise handle is final, so an instance stays tied to one exercise, and every accessor
    // uses it as the key for QzeExerciseEngine.of.
    mExercisePageHandle = exercisePageHandle;
    mDkePageHandle = dkePageHandle;
  }

  /** 析构函数. */
  @Override
  public void finalize() {}
  /** 测试点击指定位置的习题结果项. */
  public long hitTestExerciseCellObject(QzPos pos) { return QzeExerciseEngine.of(mExercisePageHandle).hitTest(pos); }

  /** 释放测试点结果. */
  public long freeHitTestExerciseCellObject(long cellObj) { return 0; }

  /** 获得习题模型. */
  public int getExerciseModel() { return QzeExerciseEngine.of(mExercisePageHandle).model; }

  /** 获得习题的起始位置. */
  public com.syteria.kernel.QzFlowPosition getBeginPosition() { return QzeExerciseEngine.of(mExercisePageHandle).begin; }

  /** 获得习题的结束位置. */
  public com.syteria.kernel.QzFlowPosition getEndPosition() { return QzeExerciseEngine.of(mExercisePageHandle).end; }

  /** 获得习题结果项目的个数. */
  public int getExerciseCellCount() { return QzeExerciseEngine.of(mExercisePageHandle).cells.length; }

  /** 处理习题结果项目. */
  public int renderExerciseCell(int index, QzFlowRenderOption renderOpt) { return QzeExerciseEngine.of(mExercisePageHandle).render(index, renderOpt); }

  /** 测试获得测试结果项信息. */
  public long getTestExerciseCellObject(int index) { return QzeExerciseEngine.of(mExercisePageHandle).cellHandle(index); }

  /** 获得习题结果项目类型. */
  public int getExerciseCellType(int index) { return QzeExerciseEngine.of(mExercisePageHandle).cells[index].type; }

  /** 获得习题结果Id. */
  public String getExerciseId() { return QzeExerciseEngine.of(mExercisePageHandle).id; }

  /** 获得习题结果边框. */
  public QzBox getExerciseCellBoundary(int index) { return QzeExerciseEngine.of(mExercisePageHandle).cells[index].boundary; }

  /** 获得边框. */
  public QzBox getBoundary() { return QzeExerciseEngine.of(mExercisePageHandle).boundary; }

  /** 获得习题模型高度. */
  public int getHeight() { return Math.round(QzeExerciseEngine.of(mExercisePageHandle).boundary.mY1 - QzeExerciseEngine.of(mExercisePageHandle).boundary.mY0); }

  /** 删除习题同时断开和page的联系.. */
  public void freeExercise() { QzeExerciseEngine.of(mExercisePageHandle).free(); }
}
