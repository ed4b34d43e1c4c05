package com.priretec.tarotsapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/*
 Class to represent the angel
 */
public class AngelView extends ImageView
{
	private AnimatorSet flutterAnimations;
	
	public AngelView(Activity act, int x, int y)
	{
		super(act.getBaseContext());
		init();
		// Width and height are 0 until the first layout, so the half-size offsets in setX and setY
		// add nothing here.
		setX(x);
		setY(y);
		flutter();
	}
	
	public float getX()
	{
		return super.getX() - getWidth() / 2.0f;
	}
	
	public float getY()
	{
		return super.getY() - getHeight() / 2.0f;
	}
	
	public void setX(float x)
	{
		super.setX(x + getWidth() / 2.0f);
	}
	
	public void setY(float y)
	{
		super.setY(y + getHeight() / 2.0f);
	}
	
	/*Initializes the size to be 50% of ratio of the original.*/
	private void init()
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(getResources().getDrawable(R.drawable.angel).getIntrinsicWidth()* 0.5f),
                (int)(getResources().getDrawable(R.drawable.angel).getIntrinsicHeight() * 0.5f));
		this.setLayoutParams(layoutParams);
		this.setImageDrawable(getResources().getDrawable(R.drawable.angel));
	}
	
	/*Returns an animation through several flying movements of the angel, at the end the angel should be out of view*/
	public AnimatorSet animateMovement(int averageDuration, int steps)
	{
		Random r = new Random();
		
		// Splits the climb to y = -800 evenly: y 400 with 4 steps gives 300 px each. Rounding can
		// miss -800 by up to steps/2 px.
		int stepDistance = Math.round((Math.abs(-800 - this.getY())/ steps));
		
		AnimatorSet movements = new AnimatorSet();
		
        float fromY = this.getY();
        float toY;
        
        // A negative steps count throws here. Zero steps gives an empty set.
        ObjectAnimator[] allAnimations = new ObjectAnimator[steps];
        
        for (int i = 0; i < steps; i++)
        {
            toY = fromY - stepDistance;
            ObjectAnimator fly = flyUp(fromY, toY);
            //each flap lasts a random time between one and two times the average duration
            int duration = (int)Math.round((1.0 + r.nextDouble()) * averageDuration);

            // For example, averageDuration 300 gives 300 to just under 600 ms.
            fly.setDuration(duration);
            
        	allAnimations[i] = fly;
            
            // Each step starts where the last one ended, so the path is continuous.
            fromY = toY;
        }
        
    	movements.playSequentially(allAnimations);
    	
        return movements;
	}
    
    public ObjectAnimator flyUp(float fromY, float toY)
    {
    	ObjectAnimator translation;
    	translation = ObjectAnimator.ofFloat(this, "y", fromY, toY);
    	translation.setInterpolator(new OvershootInterpolator(1.5f)); //a slight overshoot
    	return translation;
    }
    
    public void flutter()
    {
    	flutterAnimations = new AnimatorSet();
    	
    	// Targets come from the scale at call time, so calling this while already fluttering
    	// compounds the squash.
    	ObjectAnimator xAnimation = ObjectAnimator.ofFloat(this, "scaleX", getScaleX() * 0.80f);
    	ObjectAnimator yAnimation = ObjectAnimator.ofFloat(this, "scaleY", getScaleY() * 1.20f);
    	flutterAnimations.playTogether(xAnimation, yAnimation);
    	
    	//flap up and down forever. Basically.
    	xAnimation.setRepeatMode(ValueAnimator.REVERSE);
    	yAnimation.setRepeatMode(ValueAnimator.REVERSE);
    	
    	xAnimation.setRepeatCount(ValueAnimator.INFINITE);
    	yAnimation.setRepeatCount(ValueAnimator.INFINITE);
    	
    	xAnimation.setDuration(200);
    	yAnimation.setDuration(200);
    	
    	flutterAnimations.start();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	// The flutter ends when the angel leaves the screen.
    	flutterAnimations.cancel();
    }
}
