/*
 * Shows one view of the array at a time and rotates through them, sliding the old view out and the
 * new one in. A loop on its own thread, started by start(), wakes every second. It advances when
 * the current view has been shown longer than SHOWING_TIME and rotation is not paused, or at once
 * after resume(). showNext() and showPrevious() step directly from the caller's thread. Both paths
 * share currentIndex, lastShownTimeMillis and the showNext flag, and both end in swipeImmediately.
 */
package com.ralrolor.core.ui.buttons;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralrolor.core.R;

import java.util.Random;

/**
 * This thread change visibility for four views (animation buttons).
 * 
 */
public class AnimationButtonThread implements Runnable {
	
	private final int TEXT_COUNT;
	private static final long SHOWING_TIME = 30000;
	
	private int currentIndex;
	boolean isRunning = true;
	/**
	 * Starts at zero, so the first tick after start() already exceeds SHOWING_TIME and advances
	 * unless paused.
	 */
	private long lastShownTimeMillis;
	
	private Animation animationFromRight;
	private Animation animationToRight;
	private Animation animationFromLeft;
	private Animation animationToLeft;
	
	private View[] viewArray; 
	
	/**
	 * Set by resume() to force an advance on the next tick whatever the elapsed time; every swipe
	 * clears it.
	 */
	private boolean showNext = false;
	private boolean paused;
	
	public AnimationButtonThread(Context contex, View[] viewArray) {
		
		this.viewArray = viewArray;
		TEXT_COUNT = viewArray.length;
		
		animationFromRight = AnimationUtils.loadAnimation(contex, R.anim.button_animation_from_right);
		animationFromRight.setRepeatMode(Animation.RESTART);
		// Overrides the resource's duration, so all four slides take 500 ms.
		animationFromRight.setDuration(500);
		
		animationToLeft = AnimationUtils.loadAnimation(contex, R.anim.button_animation_to_left);
		animationToLeft.setRepeatMode(Animation.RESTART);
		animationToLeft.setDuration(500);
		
		animationFromLeft = AnimationUtils.loadAnimation(contex, R.anim.button_animation_from_left);
		animationFromLeft.setRepeatMode(Animation.RESTART);
		animationFromLeft.setDuration(500);
		
		animationToRight = AnimationUtils.loadAnimation(contex, R.anim.button_animation_to_right);
		animationToRight.setRepeatMode(Animation.RESTART);
		animationToRight.setDuration(500);
		
		currentIndex = 0;
	}

	@Override
	public void run() {
		while(isRunning) {
			SystemClock.sleep(1000);
			if((System.currentTimeMillis() - lastShownTimeMillis > SHOWING_TIME && !paused) 
					|| showNext)
			{
				currentIndex++;
				swipeImmediately(true, animationToLeft, animationFromRight);
			}
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void showPrevious() {
		currentIndex--;
		swipeImmediately(false, animationToRight, animationFromLeft);
	}
	
	public void showNext() {
		currentIndex++;
		swipeImmediately(true, animationToLeft, animationFromRight);
	}
	
	public void start() {
		isRunning = true;
		paused = false;
		currentIndex = random();
		new Thread(this, "").start();
	}

	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
		showNext = true;
	}
	
	public void stop() {
		// The loop notices this only after its current one-second sleep.
		isRunning = false;
	}
	
	/**
	 * Two fair coin flips give 0, 1, 2 or 3, each with chance one in four, whatever the number of
	 * views.
	 */
	private int random() {
		Random random = new Random();
		boolean randLeft = random.nextBoolean();
		boolean randRight = random.nextBoolean();
		
		int result;
		if(randLeft && randRight)
			result = 0;
		else if(randLeft)
			result = 1;
		else if(randRight)
			result = 2;
		else
			result = 3;
		
		return result;
	}
	
	/**
	 * With four views, next=true and currentIndex 2 hide views 1 and 3, slide view 2 in and view 1
	 * out, and leave view 0 as it is. With next=false and currentIndex 1, it hides views 3 and 0,
	 * slides view 1 in and slides view 2 out.
	 */
	private void swipeImmediately(boolean next, final Animation disappearingAnimation, final Animation appearingAnimation) {
		showNext = false;
		lastShownTimeMillis = System.currentTimeMillis();
		
		// Callers have already moved currentIndex, possibly one step past either end.
		currentIndex = makeNumberInRange(currentIndex);
		int invisibleIndex1;
		int invisibleIndex2;
		final int appearingViewIndex;
		final int disappearingViewIndex;
		
		if(next) {
			invisibleIndex1 = makeNumberInRange(currentIndex - 1);
			invisibleIndex2 = makeNumberInRange(currentIndex - 3);
			appearingViewIndex = makeNumberInRange(currentIndex);
			disappearingViewIndex = makeNumberInRange(currentIndex - 1);
		}
		else {
			invisibleIndex1 = makeNumberInRange(currentIndex + 2);
			invisibleIndex2 = makeNumberInRange(currentIndex - 1);
			appearingViewIndex = makeNumberInRange(currentIndex);
			disappearingViewIndex = makeNumberInRange(currentIndex + 1);
		}
		
		final View invisibleView1 = viewArray[invisibleIndex1];
		final View invisibleView2 = viewArray[invisibleIndex2];
		
		
		final View appearingView = viewArray[appearingViewIndex];
		final View disappearingView = viewArray[disappearingViewIndex];
		
		// View changes must run on the UI thread, so they are posted rather than made on the loop
		// thread.
		appearingView.post(new Runnable() {
			@Override
			public void run() {
			
				invisibleView1.setVisibility(View.INVISIBLE);
				invisibleView2.setVisibility(View.INVISIBLE);
				
				appearingView.startAnimation(appearingAnimation);
				disappearingView.startAnimation(disappearingAnimation);
				disappearingView.setVisibility(View.INVISIBLE);
				appearingView.setVisibility(View.VISIBLE);
				
				
			}
		});		
	}
	
	/**
	 * Wraps by one period only. With four views, 4 becomes 0 and -1 becomes 3, but 8 or -5 stay
	 * out of range.
	 */
	private  int makeNumberInRange(int index) {
		int result;
		
		if(index >= TEXT_COUNT)
			result = index - TEXT_COUNT;
		else if(index < 0)
			result = TEXT_COUNT + index;
		else
			result = index;
		
		return result;
	}
}
