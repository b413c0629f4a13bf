/*
 * Supplies horizontal slide animations to the PageStack page container: incoming pages slide in
 * from the right and outgoing pages slide out to the right.
 */
package com.syteria.reader.ui.general;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;

public class SlideTransition extends PageStack
{
	public SlideTransition(ComponentHost host)
	{
		super(host);
	}

	@Override
	protected Animation createTransition(TransitionType type, PageNode node)
	{
		Animation anim;
		switch (type) 
		{
		  // A start offset of 1.0 relative to self is one full view width to the right; the
		  // animation ends at the normal position.
		  case IN:
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;                               
		  case OUT:
		    anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;

			// Other transition types keep the PageStack animation.
			default:
				anim = super.createTransition(type, node);
				break;
		}
		
		return anim;
	}
}
