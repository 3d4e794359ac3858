/*
 * Moves a view from one point to another by animating its x and y properties at the same time with
 * the NineOldAndroids animator classes. The short overload runs the same animation with a duration
 * of 0.
 */
package com.ixvalio.gamecenter.util;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationUtil {

	
	public static void translateAnimation(View view,float fromX, float toX, float fromY, float toY) {
		// With a duration of 0, the animator set finishes at once, so the view moves straight to
		// (toX, toY).
		translateAnimation(view, fromX, toX, fromY, toY, 0);
	}
	
	public static void translateAnimation(View view,float fromX, float toX, float fromY, float toY, int durationMillis) {
		
		// Both animators work on the view's "x" and "y" properties by name and run together in one
		// set, so the move follows a straight line.
		ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", fromX, toX);  
	    ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", fromY, toY);  
	    AnimatorSet animSetXY = new AnimatorSet();  
	    animSetXY.playTogether(animX, animY);    
	    animSetXY.setDuration(durationMillis);  
	    animSetXY.start();
	}
}
