/*
 * Abstract frame pairing a set of animation infos with one page item.
 */
package com.syteria.reader.domain.book;

import com.syteria.kernel.QzAnimationinInfo;

public abstract class AnimationFrame {

	public abstract QzAnimationinInfo[] getAnimations();

	public abstract PageItem getItem();

}
