package com.syteria.kernel.epublib;

import com.syteria.kernel.QzArgbColor;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzExerciseClozeInfo;
import com.syteria.kernel.QzExerciseFillinInfo;
import com.syteria.kernel.QzExerciseInfo;
import com.syteria.kernel.QzExerciseWirespliceInfo;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzPos;

/** 习题模型中的点击结果项. */
public class QzeExerciseCell {

  /** 内部handle. */
  private final long mExerciseCellHandle;

  /**
   * Cell type codes 0 to 8; a value outside this range has no named constant.
   */
  public static final int QZE_EXERCISE_SINGLECHOICE = 0;
  public static final int QZE_EXERCISE_MULTICHOICE = 1;
  public static final int QZE_EXERCISE_JUDGMENT = 2;
  public static final int QZE_EXERCISE_CLOZE = 3;
  public static final int QZE_EXERCISE_EXPLAIN = 4;
  /**
   * Cloze (3), wire-splice (5) and fill-in (6) each have their own info getters here; the other
   * types have none.
   */
  public static final int QZE_EXERCISE_WIRESPLICE = 5;
  public static final int QZE_PIECE_EXERCTSE_FILL_IN_QUESTIONS = 6;
  public static final int QZE_PIECE_EXERCTSE_SHORT_ANSWER = 7;
  /**
   * 8 marks an undefined type, so code that switches on the type should treat it as the fallback.
   */
  public static final int QZE_EXERCISE_UNKNOW = 8; /* 未定义 */

  /** 构造函数. */
  public QzeExerciseCell(long cellHandle) {
    // The handle is fixed for the object's life. This class has neither a finalizer nor a free
    // method, so releasing the handle is up to the code that supplied it.
    super();
    mExerciseCellHandle = cellHandle;
  }

  /** 测试点击指定位置的填空习题项. */
  public native QzExerciseClozeInfo hitTestExerciseClozeInfo(QzPos pos);

  /** 测试点击指定位置的结果项. */
  public native QzExerciseInfo hitTestExerciseResultInfo(QzPos pos);

  /** 获得填空习题的后面的内容. */
  public native String getExerciseClozeComment(String id);

  /** 获得习题Id. */
  public native String getExerciseCellId();

  /** 获得习题范围. */
  public native QzBox getBoundary();

  /** 获得填空题的选择项. */
  public native QzExerciseClozeInfo[] getExerciseClozeInfo();

  /** 获得连线题的连线项. */
  public native QzExerciseWirespliceInfo[] getExerciseWirespliceInfo();

  /** 获得填写题的填写项. */
  public native QzExerciseFillinInfo[] getExerciseFillinInfo();

  /** 获得模型的起始位置. */
  public native com.syteria.kernel.QzFlowPosition getBeginPosition();

  /** 获得模型的结尾位置. */
  public native com.syteria.kernel.QzFlowPosition getEndPosition();

  /** 处理习题结果项目. */
  public native void renderExerciseItem(int index, QzFlowRenderOption renderOpt, QzArgbColor color);

  /** 处理习题结果项目的注释内容. */
  public native void renderExerciseComment(int index, QzFlowRenderOption renderOpt);

  /** 获得习题结果项目的注释边框. */
  public native QzBox getExerciseCommentBox(int index);

  /** 获得习题结果项目的注释内容. */
  public native String getExerciseCellComment();

  /** 获得连线题的注释内容. */
  public native String getExerciseWirespliceComment(int index);

  /** 获得习题的项目. */
  public native QzExerciseInfo[] getExerciseResultInfoArray();

  /** 获得习题结果项目类型. */
  public native int getType();
}
