/*
 * Once an animation ends, moves the card activity to its next game state and then unlocks input,
 * in that order.
 */
package com.priretec.tarotsapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimationEndListener extends AnimatorListenerAdapter
{
	private CardActivity cardActivity;
	
	public AnimationEndListener(CardActivity activity)
	{
		this.cardActivity = activity;
	}
	
	@Override
	public void onAnimationEnd(Animator animator)
	{
		 cardActivity.nextGameState();
		 cardActivity.unlockInput();
	}
}
