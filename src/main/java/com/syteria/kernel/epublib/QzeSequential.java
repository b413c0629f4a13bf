/*
 * Gives Java access to the state of one sequential block, an image cell list with two title slots,
 * that is stored under a native handle. Every method looks the state up again through
 * QzeSequentialEngine.of with mDkeHandle, then reads a field, sets activeCell or calls a render
 * method on it. Positions are copied into caller-supplied objects. Boundaries can be read raw or
 * mapped through inSequential. The handle stays in use until freeSequentialHandle is called.
 */
package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;

public class QzeSequential extends QzNative {
	private final long mDkeHandle;
	private final long mDkePageHandle;

	public QzeSequential(long dkeHandle, long dkePageHandle) {
		mDkeHandle = dkeHandle;
		mDkePageHandle = dkePageHandle;
	}

	public QzBox getBoundary() { return QzeSequentialEngine.of(mDkeHandle).boundary; }

	/**
	 * Only place in this class that releases mDkeHandle; finalize below does not, so callers must
	 * call this themselves when done.
	 */
	public void freeSequentialHandle() { QzNative.freeHandle(mDkeHandle); }

	/**
	 * Copies into pos instead of returning a new object, so the caller owns the position and may
	 * reuse it; getEndPosition works the same way.
	 */
	public void getBeginPosition(QzFlowPosition pos) { QzeSequentialEngine.copy(QzeSequentialEngine.of(mDkeHandle).begin, pos); }

	/**
	 * i indexes the cells array directly, so it must lie in 0 to getCellCount() minus 1 or the
	 * array access throws.
	 */
	public QzeHitTestInfo getCellImageInfo(int i) { return QzeSequentialEngine.of(mDkeHandle).cells[i]; }

	public int getCellCount() { return QzeSequentialEngine.of(mDkeHandle).cells.length; }

	public void getEndPosition(QzFlowPosition pos) { QzeSequentialEngine.copy(QzeSequentialEngine.of(mDkeHandle).end, pos); }

	public QzBox getImageBoundary() { return QzeSequentialEngine.of(mDkeHandle).imageBoundary; }

	/**
	 * The index is not used; the same engine value comes back for every i, as in getPalyCount and
	 * getSpeedTime.
	 */
	public boolean getNeedAddShadow(int i) { return QzeSequentialEngine.of(mDkeHandle).needShadow; }

	public int getPalyCount(int i) { return QzeSequentialEngine.of(mDkeHandle).playCount; }

	public int getTitleCount() { return QzeSequentialEngine.of(mDkeHandle).titleCount(); }

	/**
	 * Title slot 0 here and slot 1 in renderCellSecondTitle; both go through the engine's
	 * renderTitle.
	 */
	public void renderCellFirstTitle(int index, QzFlowRenderOption option) { QzeSequentialEngine.of(mDkeHandle).renderTitle(index, 0, option); }

	public void renderCellImage(int index, QzFlowRenderOption option) { QzeSequentialEngine.of(mDkeHandle).renderImage(index, option); }

	public void renderCellSecondTitle(int index, QzFlowRenderOption option) { QzeSequentialEngine.of(mDkeHandle).renderTitle(index, 1, option); }

	/**
	 * The same box getFirstTitleBoundary returns, passed through inSequential of the same engine.
	 */
	public QzBox getFirstTitleBoundaryInSequential() { return QzeSequentialEngine.of(mDkeHandle).inSequential(QzeSequentialEngine.of(mDkeHandle).firstTitleBoundary); }

	public QzBox getFirstTitleBoundary() { return QzeSequentialEngine.of(mDkeHandle).firstTitleBoundary; }

	public int getSpeedTime(int i) { return QzeSequentialEngine.of(mDkeHandle).speedTime; }

	public QzBox getSecondTitleBoundaryInSequential() { return QzeSequentialEngine.of(mDkeHandle).inSequential(QzeSequentialEngine.of(mDkeHandle).secondTitleBoundary); }

	public QzBox getSecondTitleBoundary() { return QzeSequentialEngine.of(mDkeHandle).secondTitleBoundary; }

	/**
	 * Stored on the engine object found by the handle, not on this wrapper, and not checked
	 * against getCellCount.
	 */
	public void setCurActiveCell(int i) { QzeSequentialEngine.of(mDkeHandle).activeCell = i; }

	public int getCurActiveCell() { return QzeSequentialEngine.of(mDkeHandle).activeCell; }

	public QzBox getImageBoundaryInSequential() { return QzeSequentialEngine.of(mDkeHandle).inSequential(QzeSequentialEngine.of(mDkeHandle).imageBoundary); }

	@Override
	public void finalize() {
		return;
	}
}
