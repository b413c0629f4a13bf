/*
 * Wraps one exercise cell handle. Each method calls QzeExerciseCellEngine.of(handle) on every call
 * and either returns a field or forwards to a hit-test or render call. The hit tests take a QzPos
 * and return the cloze or result item at that point. The render calls take a QzFlowRenderOption,
 * and renderExerciseItem also takes a color. getExerciseCommentBox and
 * getExerciseWirespliceComment index arrays directly, so an index outside the array throws
 * ArrayIndexOutOfBoundsException. getExerciseClozeComment looks up its text by cloze id rather
 * than by position.
 */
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
   * The codes returned by getType run from 0 to 8 with no gaps, so a switch over them covers every
   * listed kind.
   */
  public static final int QZE_EXERCISE_SINGLECHOICE = 0;
  public static final int QZE_EXERCISE_MULTICHOICE = 1;
  public static final int QZE_EXERCISE_JUDGMENT = 2;
  public static final int QZE_EXERCISE_CLOZE = 3;
  public static final int QZE_EXERCISE_EXPLAIN = 4;
  public static final int QZE_EXERCISE_WIRESPLICE = 5;
  /**
   * This constant and the next use the QZE_PIECE_EXERCTSE prefix unlike their neighbours, but they
   * belong to the same 0 to 8 range, so match on the value rather than the prefix.
   */
  public static final int QZE_PIECE_EXERCTSE_FILL_IN_QUESTIONS = 6;
  public static final int QZE_PIECE_EXERCTSE_SHORT_ANSWER = 7;
  public static final int QZE_EXERCISE_UNKNOW = 8; /* 未定义 */

  /** 构造函数. */
  public QzeExerciseCell(long cellHandle) {
    super();
    // The handle is the only state this class holds; it is final, so one instance stays bound to
    // one cell.
    mExerciseCellHandle = cellHandle;
  }

  /** 测试点击指定位置的填空习题项. */
  public QzExerciseClozeInfo hitTestExerciseClozeInfo(QzPos pos) { return QzeExerciseCellEngine.of(mExerciseCellHandle).hitCloze(pos); }

  /** 测试点击指定位置的结果项. */
  public QzExerciseInfo hitTestExerciseResultInfo(QzPos pos) { return QzeExerciseCellEngine.of(mExerciseCellHandle).hitResult(pos); }

  /** 获得填空习题的后面的内容. */
  public String getExerciseClozeComment(String id) { return QzeExerciseCellEngine.of(mExerciseCellHandle).clozeComments.get(id); }

  /** 获得习题Id. */
  public String getExerciseCellId() { return QzeExerciseCellEngine.of(mExerciseCellHandle).id; }

  /** 获得习题范围. */
  public QzBox getBoundary() { return QzeExerciseCellEngine.of(mExerciseCellHandle).boundary; }

  /** 获得填空题的选择项. */
  public QzExerciseClozeInfo[] getExerciseClozeInfo() { return QzeExerciseCellEngine.of(mExerciseCellHandle).clozes; }

  /** 获得连线题的连线项. */
  public QzExerciseWirespliceInfo[] getExerciseWirespliceInfo() { return QzeExerciseCellEngine.of(mExerciseCellHandle).wires; }

  /** 获得填写题的填写项. */
  public QzExerciseFillinInfo[] getExerciseFillinInfo() { return QzeExerciseCellEngine.of(mExerciseCellHandle).fillins; }

  /** 获得模型的起始位置. */
  public com.syteria.kernel.QzFlowPosition getBeginPosition() { return QzeExerciseCellEngine.of(mExerciseCellHandle).begin; }

  /** 获得模型的结尾位置. */
  public com.syteria.kernel.QzFlowPosition getEndPosition() { return QzeExerciseCellEngine.of(mExerciseCellHandle).end; }

  /** 处理习题结果项目. */
  public void renderExerciseItem(int index, QzFlowRenderOption renderOpt, QzArgbColor color) { QzeExerciseCellEngine.of(mExerciseCellHandle).renderItem(index, renderOpt, color); }

  /** 处理习题结果项目的注释内容. */
  public void renderExerciseComment(int index, QzFlowRenderOption renderOpt) { QzeExerciseCellEngine.of(mExerciseCellHandle).renderComment(index, renderOpt); }

  /** 获得习题结果项目的注释边框. */
  public QzBox getExerciseCommentBox(int index) { return QzeExerciseCellEngine.of(mExerciseCellHandle).commentBoxes[index]; }

  /** 获得习题结果项目的注释内容. */
  public String getExerciseCellComment() { return QzeExerciseCellEngine.of(mExerciseCellHandle).comment; }

  /** 获得连线题的注释内容. */
  public String getExerciseWirespliceComment(int index) { return QzeExerciseCellEngine.of(mExerciseCellHandle).comments[index]; }

  /** 获得习题的项目. */
  public QzExerciseInfo[] getExerciseResultInfoArray() { return QzeExerciseCellEngine.of(mExerciseCellHandle).results; }

  /** 获得习题结果项目类型. */
  public int getType() { return QzeExerciseCellEngine.of(mExerciseCellHandle).type; }
}
