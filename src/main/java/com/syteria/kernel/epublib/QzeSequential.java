package com.syteria.kernel.epublib;

import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzNative;

/**
 * Java view of a native sequential object. Both handles are fixed at construction, and every
 * native method acts on them.
 */
public class QzeSequential extends QzNative {
	private final long mDkeHandle;
	private final long mDkePageHandle;

	public QzeSequential(long dkeHandle, long dkePageHandle) {
		mDkeHandle = dkeHandle;
		mDkePageHandle = dkePageHandle;
	}

	public native QzBox getBoundary();

	public native void freeSequentialHandle();

	public native void getBeginPosition(QzFlowPosition pos);

	public native QzeHitTestInfo getCellImageInfo(int i);

	public native int getCellCount();

	public native void getEndPosition(QzFlowPosition pos);

	public native QzBox getImageBoundary();

	public native boolean getNeedAddShadow(int i);

	public native int getPalyCount(int i);

	public native int getTitleCount();

	public native void renderCellFirstTitle(int index, QzFlowRenderOption option);

	public native void renderCellImage(int index, QzFlowRenderOption option);

	public native void renderCellSecondTitle(int index, QzFlowRenderOption option);

	public native QzBox getFirstTitleBoundaryInSequential();

	public native QzBox getFirstTitleBoundary();

	public native int getSpeedTime(int i);

	public native QzBox getSecondTitleBoundaryInSequential();

	public native QzBox getSecondTitleBoundary();

	public native void setCurActiveCell(int i);

	public native int getCurActiveCell();

	public native QzBox getImageBoundaryInSequential();

	/**
	 * This does nothing, so the native handle is released only by an explicit call to
	 * freeSequentialHandle.
	 */
	@Override
	public void finalize() {
		return;
	}
}
