/*
 * Robolectric tests that drive CardActivity through synthetic touches on its decor view and
 * advance the main looper frame by frame with StartApp.idle, so that animations finish before each
 * check. open builds the activity with an optional XML_FILE_KEY extra and picks out the top card
 * of each stack. drag and tap send down, move and up events at a view's centre. assertCardShown
 * checks the shown title and phrase against the packaged data through XPath. The reading goes in
 * this order: tap the deck, turn the left card and back, turn the right card and back, draw from
 * the fan, then tap for the prayer.
 */
package com.priretec.tarotsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priretec.tarotsapp.xml.XMLDataManager;

import host.StartApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest
{
	/**
	 * Captured once, so that tests which change the default locale can be undone after each test.
	 */
	private static final Locale DEVICE_LOCALE = Locale.getDefault();
	
	private ActivityController<CardActivity> controller;
	private CardActivity activity;
	private RelativeLayout layout;
	private CardView leftCard;
	private CardView rightCard;
	
	@After
	public void restoreLocale()
	{
		// Without this, a German or Japanese default would leak into later tests and change the
		// card language.
		Locale.setDefault(DEVICE_LOCALE);
	}
	
	/*Opens the card screen as MainActivity does and plays its intro.*/
	private void open(String xmlFile)
	{
		// Must run before the activity is built, so that frames are paused and the music player
		// sees the fixed media info.
		StartApp.setUpHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class);
		if(xmlFile != null)
		{
			intent.putExtra(CardActivity.XML_FILE_KEY, xmlFile);
		}
		controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
		activity = controller.get();
		layout = activity.findViewById(R.id.cardLayout);
		// Ten seconds of frames let the intro finish before any touch.
		StartApp.idle(Duration.ofSeconds(10));
		// The right stack is made first, so each stack's top card is its last child.
		leftCard = cards().get(33);
		// With 34 card views split into two stacks, the right stack holds indices 0–16 and the
		// left stack 17–33.
		rightCard = cards().get(16);
	}
	
	private List<CardView> cards()
	{
		List<CardView> cards = new ArrayList<CardView>();
		// Other children, such as the text views, are skipped; the list keeps the child order,
		// which is also the drawing order.
		for(int i = 0; i < layout.getChildCount(); i++)
		{
			if(layout.getChildAt(i) instanceof CardView)
			{
				cards.add((CardView) layout.getChildAt(i));
			}
		}
		return cards;
	}
	
	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Sending the event to the decor view makes it go through normal hit-testing; idling
		// afterwards runs whatever the handlers posted.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/*Drags from the view's center by dx, dy on the screen; 0, 0 is a tap.*/
	private void drag(View view, float dx, float dy)
	{
		int[] origin = new int[2];
		layout.getLocationInWindow(origin);
		// getX is relative to the layout, so the layout's window origin is added. For example,
		// origin x 0, view x 100 and width 200 give a touch at 200.
		float x = origin[0] + view.getX() + view.getWidth() / 2.0F;
		float y = origin[1] + view.getY() + view.getHeight() / 2.0F;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A tap sends no move event, so the activity sees down and up at the same point.
		if(dx != 0 || dy != 0)
		{
			touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		}
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		// Six seconds of frames let flips, moves and fades end before the next step or assertion.
		StartApp.idle(Duration.ofSeconds(6));
	}
	
	private void tap(View view)
	{
		drag(view, 0, 0);
	}
	
	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	private void assertGuide(int stringId)
	{
		assertEquals(activity.getString(stringId), text(R.id.guideText));
	}
	
	/*Asserts that the shown card's name and phrase are one card's in the packaged data.*/
	private void assertCardShown(String lang)
	{
		// Full alpha on the title means its fade-in has finished.
		assertEquals(1.0F, activity.findViewById(R.id.cardTitle).getAlpha(), 0.0F);
		XMLDataManager data = new XMLDataManager(activity.getResources().openRawResource(R.raw.engel));
		String name = text(R.id.cardTitle);
		// The lang suffix selects fields such as nome_en. Exactly one card may carry the shown
		// name.
		assertEquals(1, data.xPath("//carta[nome_" + lang + "='" + name + "']").getLength());
		assertEquals(data.xPath("//carta[nome_" + lang + "='" + name + "']/frase_" + lang).item(0).getTextContent(),
				text(R.id.cardDescriptionText));
	}
	
	/*Takes the reading to the fan: shuffle, left card, right card.*/
	private void toFan()
	{
		// Three taps on the left card shuffle, turn it and turn it back; two taps on the right
		// card turn it and turn it back, which opens the fan.
		tap(leftCard);
		tap(leftCard);
		tap(leftCard);
		tap(rightCard);
		tap(rightCard);
	}
	
	/*The top card of the fan.*/
	private CardView fanCard()
	{
		List<CardView> cards = cards();
		// The last child is drawn on top, so it is the card a touch reaches first.
		return cards.get(cards.size() - 1);
	}
	
	@Test
	public void cardScreenOpensWithMusicAngelsGuideAndStacks()
	{
		open(null);
		// Reads the private field by name, so renaming musicPlayer in CardActivity breaks this
		// test.
		MediaPlayer music = ReflectionHelpers.getField(activity, "musicPlayer");
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());
		
		assertGuide(R.string.L_MSG_TAPDECK);
		// All 34 cards are present, and after the intro no AngelView remains in the layout.
		assertEquals(34, cards().size());
		for(int i = 0; i < layout.getChildCount(); i++)
		{
			assertFalse(layout.getChildAt(i) instanceof AngelView);
		}
		// An angel's flight ends on its target.
		AngelView angel = new AngelView(activity, 0, 400);
		layout.addView(angel);
		StartApp.idle(Duration.ofMillis(100));
		angel.animateMovement(300, 4).start();
		StartApp.idle(Duration.ofSeconds(3));
		// Only the end position is checked, within 2 px.
		assertEquals(-800.0F, angel.getY(), 2.0F);
		layout.removeView(angel);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// getCenter is relative to the card, so adding its X gives the screen position of the
		// centre; both top cards must sit at mid-screen.
		assertEquals(screenWidth / 2.0F, leftCard.getX() + leftCard.getCenter().x, 1.0F);
		assertEquals(screenWidth / 2.0F, rightCard.getX() + rightCard.getCenter().x, 1.0F);
		
		// Pausing must stop the music and resuming must continue it from the same position, even
		// after 5 seconds away, rather than restart it.
		controller.pause();
		int position = music.getCurrentPosition();
		assertFalse(music.isPlaying());
		StartApp.idle(Duration.ofSeconds(5));
		controller.resume();
		assertTrue(music.isPlaying());
		assertEquals(position, music.getCurrentPosition());
	}
	
	@Test
	public void tapOnTheDeckShufflesAndPartsTheStacks()
	{
		open(null);
		tap(leftCard);
		// Index 0 is the bottom of the right stack; after the shuffle it lies to the right of the
		// left top card.
		assertTrue(cards().get(0).getX() > leftCard.getX());
		assertGuide(R.string.L_MSG_TAPLEFT);
	}
	
	@Test
	public void leftCardTurnsToShowItsNameAndPhraseThenBack()
	{
		open(null);
		tap(leftCard);
		tap(leftCard);
		assertTrue(leftCard.isFlipped());
		assertCardShown("en");
		
		tap(leftCard);
		assertFalse(leftCard.isFlipped());
		assertEquals(0.0F, activity.findViewById(R.id.cardTitle).getAlpha(), 0.0F);
		assertGuide(R.string.L_MSG_TAPRIGHT);
	}
	
	@Test
	public void rightCardTurnsThenTheRestFanOut()
	{
		open(null);
		tap(leftCard);
		tap(leftCard);
		tap(leftCard);
		tap(rightCard);
		assertTrue(rightCard.isFlipped());
		assertCardShown("en");
		
		tap(rightCard);
		assertFalse(rightCard.isFlipped());
		int fanned = 0;
		for(CardView card : cards())
		{
			// Fanned cards are visible at half scale. The two turned cards are hidden, so 34 − 2 =
			// 32 cards are counted.
			if(card.getAlpha() > 0 && card.getScaleX() == 0.5F)
			{
				fanned++;
			}
		}
		assertEquals(32, fanned);
		assertEquals(0.0F, leftCard.getAlpha(), 0.0F);
		assertEquals(0.0F, rightCard.getAlpha(), 0.0F);
		assertGuide(R.string.L_MSG_CHOOSECARD);
	}
	
	@Test
	public void longDragDrawsACardAndAsksForPayment()
	{
		open(null);
		toFan();
		CardView card = fanCard();
		// An upward drag of 200 px draws the card, while 100 px does not (see
		// shortDragPutsTheCardBackAndDrawsNothing), so the draw threshold lies between the two.
		drag(card, 0, -200);
		assertTrue(card.isFlipped());
		assertCardShown("en");
		assertEquals(1, ShadowLog.getLogsForTag("TarrotApplication").size());
		// The billing stub always answers false, so the single log entry ends in "unpaid".
		assertTrue(ShadowLog.getLogsForTag("TarrotApplication").get(0).msg.endsWith("unpaid"));
	}
	
	@Test
	public void tapOnTheDrawnCardEndsWithThePrayerAndDoneClosesTheScreen()
	{
		open(null);
		toFan();
		CardView card = fanCard();
		drag(card, 0, -200);
		tap(card);
		for(CardView each : cards())
		{
			// Every card is either fully transparent or moved wholly above the top edge of the
			// screen.
			assertTrue(each.getAlpha() == 0 || each.getY() + each.getHeight() < 0);
		}
		XMLDataManager data = new XMLDataManager(activity.getResources().openRawResource(R.raw.engel));
		assertEquals(data.xPath("//preghiera_en").item(0).getTextContent(), text(R.id.prayerText));
		assertEquals(1.0F, activity.findViewById(R.id.prayerText).getAlpha(), 0.0F);
		View done = activity.findViewById(R.id.done_button);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// Done sits at the right edge with a 10 px margin; for example, a 480 px screen and a 100
		// px button give x = 370.
		assertEquals(screenWidth - done.getWidth() - 10, done.getX(), 1.0F);
		
		tap(done);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void missingDataFileFallsBackToThePackagedData()
	{
		// No file of this name exists in the files folder, yet the packaged data must still be
		// shown.
		open("missing.xml");
		tap(leftCard);
		tap(leftCard);
		assertCardShown("en");
	}
	
	@Test
	public void deviceLanguagePicksTheCardTextAndOthersFallBackToEnglish()
	{
		Locale.setDefault(Locale.GERMAN);
		open(null);
		tap(leftCard);
		tap(leftCard);
		// With a German default locale, the card shows its nome_de and frase_de fields.
		assertCardShown("de");
		
		Locale.setDefault(Locale.JAPANESE);
		// Opening again builds a new activity, which reads the new default locale. Japanese is
		// expected to fall back to the _en fields.
		open(null);
		tap(leftCard);
		tap(leftCard);
		assertCardShown("en");
	}
	
	@Test
	public void shortDragPutsTheCardBackAndDrawsNothing()
	{
		open(null);
		toFan();
		CardView card = fanCard();
		float x = card.getX();
		float y = card.getY();
		drag(card, 0, -100);
		// After a short drag the card returns to its place within half a pixel, and no payment is
		// logged.
		assertEquals(x, card.getX(), 0.5F);
		assertEquals(y, card.getY(), 0.5F);
		assertFalse(card.isFlipped());
		assertTrue(ShadowLog.getLogsForTag("TarrotApplication").isEmpty());
		assertGuide(R.string.L_MSG_CHOOSECARD);
	}
	
	@Test
	public void drawsGiveEveryCardOnceBeforeAnyRepeats()
	{
		// Titles are gathered across five readings in one test. Five distinct titles mean no card
		// repeated, because the drawn list lives in the Application, which outlasts each activity.
		Set<String> drawn = new HashSet<String>();
		for(int reading = 0; reading < 5; reading++)
		{
			open(null);
			toFan();
			drag(fanCard(), 0, -200);
			drawn.add(text(R.id.cardTitle));
			// Destroying the activity lets the next open build a fresh one, while the application
			// and its drawn list stay.
			controller.pause().stop().destroy();
		}
		assertEquals(5, drawn.size());
	}
}
