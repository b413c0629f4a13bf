package com.syteria.kernel;

/** Flow游标的表达.
 *
 * <p>在iFlowBook中, 对于一个位置的描述, 进行了如下的分级,
 *
 * <1>章序号 即整个Document中, 第几个章
 *
 * <2>段序号 即整个章中, 第几个段(ePub中的基础内容的段包括: Text段落, Table, Image, Footnote,
 * Cropage等)
 *
 * <3>原子序号 即段落中, 从0开始的字节位置(主要针对Text类的段落进行位置描述)
 *
 * <p>注: Code段没有原子.
 */
public class QzFlowPosition {

  public long mChapterIndex;

  public long mParaIndex;

  /** byte为单位. */
  public long mAtomIndex;

  /**
   * Copies the three indexes, so later edits to either object leave the other untouched; src must
   * not be null.
   */
  public QzFlowPosition(QzFlowPosition src) {
    mChapterIndex = src.mChapterIndex;
    mParaIndex = src.mParaIndex;
    mAtomIndex = src.mAtomIndex;
  }

  /**
   * All zeros: first chapter, first paragraph, byte 0.
   */
  public QzFlowPosition() {
    mChapterIndex = 0;
    mParaIndex = 0;
    mAtomIndex = 0;
  }

  public QzFlowPosition(long nChapterIndex, long nParaIndex, long nAtomIndex) {
    mChapterIndex = nChapterIndex;
    mParaIndex = nParaIndex;
    mAtomIndex = nAtomIndex;
  }
}
