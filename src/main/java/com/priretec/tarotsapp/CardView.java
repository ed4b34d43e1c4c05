/*
 * Shows a card that starts face down and builds, without starting, animator sets that flip it
 * between faces while moving, scaling and straightening it. flipAndFocusOn saves the card's tilt
 * and flipBack returns to it, so a flip-back relies on an earlier focus. Faces swap when the first
 * quarter turn ends, with the card edge-on, and both faces are mirrored bitmaps so they read
 * correctly after a 180 degree Y turn.
 */
package com.priretec.tarotsapp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CardView extends ImageView
{
	/**
	 * True while the front face shows; it toggles when the first quarter turn ends, not when a
	 * flip starts.
	 */
	private boolean flipped;
	private Drawable frontSide;
	private Drawable backSide;
	private Context context;
	/**
	 * Tilt saved by flipAndFocusOn so flipBack can restore it.
	 */
	private float originalAngle;
	private float scalar;
	private int cardType;
	private static final String TAG = "CardView";
	public static final float FLIP_SCALAR = 1.23f;
	
	/*Initialize with a card back*/
	public CardView(Context context, int x, int y)
	{
		super(context);
		flipped = false;
		scalar = 1.0f;
		this.context = context;
		backSide = getResources().getDrawable(R.drawable.back);
		this.setImageDrawable(backSide);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);
		// The center comes from the back drawable's intrinsic size, so x and y place the card's
		// center; e.g. a 200x300 back at (500, 400) gets its corner at (400, 250).
		Point center = getCenter();
		setX(x - center.x);
		setY(y - center.y);
	}
	
	public boolean isFlipped()
	{
		return flipped;
	}
	
	/*Builds the flip animation, follows the card's movements so you can see the whole arc in order to make different sizes and locations for the card views*/
	public AnimatorSet flipAndFocusOn(float x, float y, int cardNumber)
	{		
		// A value of -1 keeps the front face already chosen by setCardType.
		if (cardNumber != -1)
		{
			setCardType(cardNumber);
		}
		
		// A face-up card shrinks to normal size as it turns back; a face-down one grows by
		// FLIP_SCALAR.
		if(flipped)
		{
			scalar = 1.0f;
		}
		else
		{
			scalar = FLIP_SCALAR;
		}
		
		AnimatorSet animations = new AnimatorSet();
		animations.playTogether(scaleAnimation(scalar));
		
		/*Get the x-scaling to 0. Object and format must match.*/
		ObjectAnimator firstRotateY = ObjectAnimator.ofFloat(this,"rotationY",90);
		/*Get the x-scaling back to one. Object and format must match.*/
		ObjectAnimator secondRotateY = ObjectAnimator.ofFloat(this,"rotationY",180);
		
		// Saved before straightening to 0 so flipBack can tilt the card back.
		originalAngle = this.getRotation();
		ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", 0);
		// Subtracting the center makes x and y the card's new center.
		ObjectAnimator translateX = ObjectAnimator.ofFloat(this, "x", x - getCenter().x);
		ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "y", y - getCenter().y);
		
		// The turn to 90 degrees runs alone first; the scale, straightening, move and turn to 180
		// then run together.
		animations.play(scaleAnimation(scalar)).with(rotate).with(translateX).with(translateY).with(secondRotateY).after(firstRotateY);
		firstRotateY.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Swapping here, while the card is edge-on, hides the change of face.
				if (!flipped)
				{
					CardView.this.setImageDrawable(frontSide);
					flipped = true;
				}
				else
				{
					flipped = false;
					CardView.this.setImageDrawable(mirroredDrawable(R.drawable.back));
				}
			}
			@Override public void onAnimationCancel(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationStart(Animator animation){}
		});
		return animations;
	}
	
	public void setCardType(int cardNumber)
	{
		Log.d(TAG, "cardNumber=" + cardNumber);
		// Front faces are drawables named e plus the number, so card 7 resolves to e7.
		cardType = getResources().getIdentifier("e" + cardNumber, "drawable", "com.priretec.tarotsapp");
		frontSide = mirroredDrawable(cardType);
	}
	
	public AnimatorSet flipBack(float x, float y)
	{
		if(flipped)
		{
			// Unlike flipAndFocusOn, a face-up card ends at 0.75 scale here.
			scalar = 0.75f;
		}
		else
		{
			scalar = FLIP_SCALAR;
		}
		
		AnimatorSet animations = new AnimatorSet();
		animations.playTogether(scaleAnimation(scalar));
		
		/*Get the x-scaling to 0. Object and format must match.*/
		ObjectAnimator firstRotateY = ObjectAnimator.ofFloat(this,"rotationY",90);
		/*Get the x-scaling back to one. Object and format must match.*/
		ObjectAnimator secondRotateY = ObjectAnimator.ofFloat(this,"rotationY",180);
		
		ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", originalAngle);
		// Here x and y are the target corner, with no center offset.
		ObjectAnimator translateX = ObjectAnimator.ofFloat(this, "x",  x);
		ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "y", y);
		
		animations.play(scaleAnimation(scalar)).with(rotate).with(translateX).with(translateY).with(secondRotateY).after(firstRotateY);
		firstRotateY.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (!flipped)
				{
					CardView.this.setImageDrawable(frontSide);
					flipped = true;
				}
				else
				{
					flipped = false;
					CardView.this.setImageDrawable(mirroredDrawable(R.drawable.back));
				}
			}
			@Override public void onAnimationCancel(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationStart(Animator animation){}
		});
		return animations;
	}
	
	public Drawable mirroredDrawable(int drawableId)
	{
		Log.d(TAG, "DrawableID=" + drawableId);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		Matrix mirror = new Matrix();
		// Scaling X by -1 mirrors the image horizontally; createBitmap applies the matrix, with
		// filtering, into a new bitmap.
		mirror.preScale(-1, 1);
		Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, true);
		return new BitmapDrawable(getResources(), mirroredBitmap);
	}
	
	/*To get the center, we have to use the intrinsic dimensions and hope the bounding box isn't skewed by writing*/
	public Point getCenter()
	{
		// Uses the unscaled intrinsic size, so scaleX and scaleY don't affect it; e.g. width 201
		// gives 100.5, rounded to 101.
		int centerX = Math.round(getDrawable().getIntrinsicWidth() / 2.0f);
		int centerY = Math.round(getDrawable().getIntrinsicHeight() / 2.0f);
		return new Point(centerX, centerY);
	}
	
	/*Moves the card with a single ObjectAnimator*/
	public ObjectAnimator move(float toDeltaX, int duration)
	{
		// The target is fixed from the current x when the animator is built, not when it starts.
		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "x", getX() + toDeltaX);
		anim.setDuration(duration);
		return anim;
	}
	
	/*Animates a change in position*/
	public Animator moveCard(float toDeltaX, float toDeltaY, int duration)
	{
		AnimatorSet allAnimations = new AnimatorSet();
		ObjectAnimator xAnimator = move(toDeltaX, duration);
		
		ObjectAnimator yAnimator = ObjectAnimator.ofFloat(this, "y", getY() + toDeltaY);
		allAnimations.playTogether(xAnimator, yAnimator);
		// The set's duration overrides both child durations.
		allAnimations.setDuration(duration);
		return allAnimations;
	}
	
	public AnimatorSet scaleAnimation(float newScalar)
	{
		// Also stores the new scale in the field as a side effect.
		scalar = newScalar;
		AnimatorSet scale = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", scalar);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", scalar);
		scale.playTogether(scaleX, scaleY);
		return scale;
	}
	
	public Point getCenterPosition()
	{
		Point center = getCenter();
		Point position = new Point(Math.round(getX() + center.x),
								   Math.round(getY() + center.y));
		return position;
	}
	
	/*Gets the distance between the center of this card and a given point*/
	public float distanceTo(Point originalLocation)
	{
		Point centerPosition = getCenterPosition();
		// Euclidean distance; centers (100, 100) and (103, 104) are 5 apart.
		return (float)Math.sqrt(Math.pow(centerPosition.x - originalLocation.x, 2) + Math.pow(centerPosition.y - originalLocation.y, 2));
	}
}
