/*
 * Application object whose state lives for the whole process and is shared by its activities: the
 * IDs of the cards drawn so far, and a payment call that logs the billing answer.
 */
package com.priretec.tarotsapp;

import android.app.Application;
import android.util.Log;

import billing.BillingStandIn;

import java.util.ArrayList;

public class TarrotApplication extends Application
{
	private static final String TAG = "TarrotApplication";
	
	// IDs of the cards drawn so far while the app runs; CardActivity clears it once all are drawn.
	private ArrayList<Integer> drawnCards = new ArrayList<Integer>();
	
	public ArrayList<Integer> getDrawnCards()
	{
		// Hands out the live list, not a copy, so a caller's changes alter the shared state.
		return drawnCards;
	}
	
	public void addDrawnCard(int cardID)
	{
		drawnCards.add(cardID);
	}
	
	public void clearDrawnCards()
	{
		drawnCards.clear();
	}
	
	/*Asks the billing service for the payment of a drawn card and logs its answer.*/
	public void doPayment()
	{
		boolean paid = BillingStandIn.charge();
		// Tests count the entries logged under this tag to see that exactly one payment was asked
		// for.
		Log.i(TAG, "Payment answered: " + (paid ? "paid" : "unpaid"));
	}
}
