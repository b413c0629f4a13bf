package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzPos;

/** 习题页面. */
public class QzExercisePage {
  /** 测试点击指定位置的习题结果项. */
  public native long hitTestExerciseCellObject(QzPos pos);

  /** 释放测试点结果. */
  public native long freeHitTestExerciseCellObject(long cellObj);

  /** 获得习题模型. */
  public native int getExerciseModel();

  /** 获得习题的起始位置. */
  public native com.syteria.kernel.QzFlowPosition getBeginPosition();

  /** 获得习题的结束位置. */
  public native com.syteria.kernel.QzFlowPosition getEndPosition();

  /** 测试获得测试结果项信息. */
  public native long getTestExerciseCellObject(int index);

  /** 获得习题结果项目的个数. */
  public native int getExerciseCellCount();

  /** 处理习题结果项目. */
  public native int renderExerciseCell(int index, QzFlowRenderOption renderOpt);

  /** 获得习题结果项目类型. */
  public native int getExerciseCellType(int index);

  /** 获得习题结果Id. */
  public native String getExerciseId();

  /** 获得习题结果边框. */
  public native QzBox getExerciseCellBoundary(int index);

  /** 获得边框. */
  public native QzBox getBoundary();

  /** 获得习题模型高度. */
  public native int getHeight();
}
