/*
 * Runs a card-drawing screen that plays looping background music, reads card texts and a prayer
 * from XML, and walks the player through a fixed sequence of taps and one drag. Card data comes
 * from a private file named by the XML_FILE_KEY intent extra, or from the packaged raw resource
 * when there is none or it can't be opened. Two 17-card stacks of CardView are built at startup.
 * handleInteraction reacts only to cardInFocus while lockInput is clear, picks the step from
 * gameState, starts that step's animations and locks input. gameState changes only through
 * nextGameState, and every step but the last attaches the shared animationEndListener.
 */
package com.priretec.tarotsapp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priretec.tarotsapp.xml.XMLDataManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.NodeList;

public class CardActivity extends Activity {
    private final String TAG = "CardActivity";

    /**
     * Steps of the game in play order; handleInteraction picks its branch from the current value.
     */
    private enum GameState {
        INTRO_ANIMATION(0),
        TAP_TO_SHUFFLE(1),
        TAP_LEFT_CARD(2),
        STORE_LEFT_CARD(3),
        TAP_RIGHT_CARD(4),
        STORE_RIGHT_CARD(5),
        DRAW_CARD(6),
        STORE_DRAWN_CARD(7),
        GAME_OVER(8);

        private int value;

        GameState(int value) {
            this.value = value;
        }

        // Next state in declaration order, wrapping around after the last one.
        public GameState successor() {
            // With nine constants, GAME_OVER (ordinal 8) gives (8 + 1) % 9 = 0, so its successor
            // is INTRO_ANIMATION.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Source of card IDs, card texts and the prayer, queried by XPath in showCardDescription and
     * showPrayerText.
     */
    private XMLDataManager dataManager;
    /**
     * The left card revealed first, kept from STORE_LEFT_CARD so STORE_RIGHT_CARD can take it out
     * of leftStack and fade it.
     */
    private CardView drawnCard = null;
    /**
     * Starts at TAP_TO_SHUFFLE rather than INTRO_ANIMATION, so the first tap on the left top card
     * goes straight to shuffling.
     */
    private GameState gameState = GameState.TAP_TO_SHUFFLE;
    /**
     * Application object that keeps the history of drawn card IDs across draws and receives
     * doPayment when a card is drawn.
     */
    private TarrotApplication owner;
    private AnimationEndListener animationEndListener;
    private Button doneButton;
    private TextView prayerText;

    // This field is for the drawn cards workflow.
    private float dragMinDistance = 175.0F;
    private boolean isDragging = false;

    // Position and rotation of a card before it is dragged.
    private float cardOriginX;
    private float cardOriginY;
    private float cardRotation;

    /**
     * Created by setupMusic, paused in onPause and released in onDestroy.
     */
    private MediaPlayer musicPlayer;
    /**
     * Playback position saved in onPause and sought to in onResume; it is 0 until the first pause.
     */
    private int songPosition;

    /**
     * Creates the player from the raw music resource, loops it and starts it at once; used by
     * onCreate and by onResume when no player exists.
     */
    private void setupMusic() {
        musicPlayer = MediaPlayer.create(CardActivity.this, R.raw.music);
        musicPlayer.setLooping(true);
        musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            }
        });
        musicPlayer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a TarrotApplication; otherwise the cast throws
        // ClassCastException.
        owner = (TarrotApplication) getApplication();

        // See if we have an external XML data filename.
        String xmlFilename = getIntent().getStringExtra(XML_FILE_KEY);

        // Without the extra the packaged resource is used; a given name is opened from the app's
        // private file storage with openFileInput.
        if (xmlFilename == null) {
            Log.d(TAG, "No XML file found. Using the raw XML file");
            dataManager = new XMLDataManager(getResources().openRawResource(R.raw.engel));
        } else {
            Log.d(TAG, "Using XML file " + xmlFilename);
            try {
                dataManager = new XMLDataManager(openFileInput(xmlFilename));
            } catch (FileNotFoundException e) {
                // Fall back to the packaged XML file.
                dataManager = new XMLDataManager(getResources().openRawResource(R.raw.engel));
                e.printStackTrace();
            }
        }

        // Spacing unit for parting and shuffling the stacks: the intrinsic pixel width of the
        // card-back drawable.
        stackDistance = getResources().getDrawable(R.drawable.back).getIntrinsicWidth();
        // One listener shared by the animation sets of the game steps, created before any
        // animation is built.
        animationEndListener = new AnimationEndListener(this);

        // The layout must be set before setupUI looks up views, and setupUI must run before
        // introAnimations because it fills screenWidth, screenHeight, layout and instructionsText,
        // which the animations and card creation read.
        setContentView(R.layout.activity_card);

        // Load music
        setupMusic();

        // Set up graphical interface
        setupUI();

        // Fade in layout with angels
        introAnimations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the player already exists and songPosition is still
        // 0, so playback is sought back to the start; later resumes continue from the position
        // saved in onPause.
        if (musicPlayer != null) {
            musicPlayer.seekTo(songPosition);
            musicPlayer.start();
        } else {
            setupMusic();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing first makes getCurrentPosition report where playback stopped.
        musicPlayer.pause();
        songPosition = musicPlayer.getCurrentPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        musicPlayer.release();
    }

    /**
     * Builds and starts the opening sequence: the angels rise while the first instruction fades
     * in, then the tap hint and the cards' slide-in start together.
     */
    private void introAnimations() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.cardLayout);
        Random rand = new Random();
        final int duration = 1000;
        AnimatorSet angelAnimations = new AnimatorSet();

        // Each angel starts below the bottom edge: y is round(1.3 * screenHeight) plus 0 to 249,
        // e.g. 2496 to 2745 on a 1920 px screen; x is screenWidth / i plus 20, e.g. 560 for i = 2
        // on a 1080 px screen.
        for (double i = 0; i < NO_OF_ANGELS; i += 1) {
            double percentage = screenWidth / i;
            final AngelView angel = new AngelView(this,
                    (int) Math.round(percentage) + 20, rand.nextInt(250) + Math.round(1.3F * screenHeight));
            layout.addView(angel);
            AnimatorSet flight = angel.animateMovement(duration, 3);
            // Calling playTogether once per angel adds each flight to the same set, so all flights
            // start together.
            angelAnimations.playTogether(flight);
            // Each angel removes itself from its parent when its own flight ends.
            flight.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ViewGroup) angel.getParent()).removeView(angel);
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }

        // Set up instructional text
        AnimatorSet textAnim = descriptionTextAnimation(getString(R.string.L_THINK_TO_ANGEL), duration);
        // Delay 0: the sequencing in allAnimations, not a start delay, places this hint after the
        // angels.
        AnimatorSet tapAnim = descriptionTextAnimation(getString(R.string.L_MSG_TAPDECK), 0);

        AnimatorSet allAnimations = new AnimatorSet();
        // initCards runs here while the set is built, so all cards are created and added
        // off-screen at once; both before calls hang off angelAnimations, so the tap hint and the
        // card slide-in start together when the angels finish.
        allAnimations.play(angelAnimations).with(textAnim).before(tapAnim).before(initCards());
        allAnimations.start();
    }

    /**
     * Builds both stacks, gives focus to the top of the left stack (its last element) and returns
     * the slide-in animation without starting it.
     */
    private AnimatorSet initCards() {
        storedCards = new ArrayList<>();

        createStacks();
        cardInFocus = leftStack.get(leftStack.size() - 1);

        return showCards();
    }


    private void setupUI() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen size in pixels, read once here and used for the layout positions throughout this
        // activity.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        layout = (RelativeLayout) findViewById(R.id.cardLayout);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/great_vibes.otf");

        // Set up description text
        cardText = (TextView) findViewById(R.id.cardDescriptionText);
        cardText.setTypeface(tf);
        cardText.setMovementMethod(new ScrollingMovementMethod());

        // Set up description container
        cardTextContainer = (ScrollView) findViewById(R.id.cardDescriptionContainer);
        // Parks the description container 20 px below the bottom edge; hideCardDescription returns
        // it to the same y.
        cardTextContainer.setY(screenHeight + 20);
        // For example 1920 / 3.5 = 548.57, rounded to 549 px.
        cardText.setHeight(Math.round(screenHeight / 3.5F));

        instructionsText = (TextView) findViewById(R.id.guideText);
        instructionsText.setTypeface(tf);

        cardTitleText = (TextView) findViewById(R.id.cardTitle);
        cardTitleText.setTypeface(tf);

        doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setTypeface(tf);
        // Places the button just past the right edge; showDoneButton slides it in at the end.
        doneButton.setX(screenWidth + 1.5F);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity leads to onPause and onDestroy, which pause and release
                // the music.
                CardActivity.this.finish();
            }
        });

        prayerText = (TextView) findViewById(R.id.prayerText);
        prayerText.setTypeface(tf);
    }

    /**
     * bringToFront only reorders the view within its parent; invalidating each direct child of the
     * window's content root asks for those views to be redrawn in the new order.
     */
    private void bringToFrontAndInvalidate(View view) {
        view.bringToFront();
        ViewGroup allViews = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);

        for (int i = 0; i < allViews.getChildCount(); i++) {
            View v = allViews.getChildAt(i);
            v.invalidate();
        }
    }

    /**
     * Fades instructionsText out, swaps in the text when the fade-out ends, then fades it back in
     * while pulsing it to 1.25x scale and back. setDuration on the set gives every child 600 *
     * 1.33 = 798 ms; the pulses repeat once in reverse and take 1596 ms, so the set lasts about
     * 798 + 1596 = 2394 ms after the delay. An empty string leaves the view showing nothing.
     */
    private AnimatorSet descriptionTextAnimation(final String text, int delay) {
        final float factor = 1.25F;
        ObjectAnimator appear = ObjectAnimator.ofFloat(instructionsText, "alpha", 0.0F, 1.0F);
        ObjectAnimator disappear = ObjectAnimator.ofFloat(instructionsText, "alpha", 1.0F, 0.0F);
        ObjectAnimator emphasisX = ObjectAnimator.ofFloat(instructionsText, "scaleX", 1.0F, factor);
        ObjectAnimator emphasisY = ObjectAnimator.ofFloat(instructionsText, "scaleY", 1.0F, factor);

        emphasisX.setRepeatMode(ValueAnimator.REVERSE);
        emphasisY.setRepeatMode(ValueAnimator.REVERSE);
        emphasisX.setRepeatCount(1);
        emphasisY.setRepeatCount(1);

        AnimatorSet animations = new AnimatorSet();
        // after(disappear) makes the appear and pulse animations wait for the fade-out, so the
        // text swap in the listener happens while the view is invisible.
        animations.play(appear).with(emphasisY).with(emphasisX).after(disappear);
        disappear.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                instructionsText.setText(text);
            }
            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animations.setStartDelay(delay);
        animations.setDuration(Math.round(600 * ANIMATION_SPEED_MOD));

        return animations;
    }

    /**
     * Sets the card's text and title immediately when called, and returns an animation that slides
     * the container up until its bottom meets the screen's bottom and fades the title in. For
     * cardID 7 on a German device the query is //carta[numero=7]/frase_de; only the first match is
     * used, and each query needs at least one match or item(0) is null.
     */
    private AnimatorSet showCardDescription(int cardID) {
        AnimatorSet show = new AnimatorSet();

        String xmlLang = deviceLanguageToXML();
        String xQuery = "//carta[numero=" + cardID + "]/frase_" + xmlLang;
        NodeList nodes = dataManager.xPath(xQuery);

        cardText.setText(nodes.item(0).getTextContent());

        // Set title here
        xQuery = "//carta[numero=" + cardID + "]/nome_" + xmlLang;
        nodes = dataManager.xPath(xQuery);

        // Title sits one sixth of the way down, e.g. y = 320 on a 1920 px screen.
        cardTitleText.setY(screenHeight / 6.0F);
        cardTitleText.setText(nodes.item(0).getTextContent());

        // The container's height is read when this is built, so the target depends on its laid-out
        // size at that moment.
        ObjectAnimator translate = ObjectAnimator.ofFloat(cardTextContainer, "y", screenHeight -
                cardTextContainer.getHeight());
        ObjectAnimator appearTitle = ObjectAnimator.ofFloat(cardTitleText, "alpha", 1.0F);
        show.playTogether(translate, appearTitle);

        return show;
    }

    /**
     * Codes accepted as XML element suffixes; any other code is replaced by en in
     * deviceLanguageToXML.
     */
    private boolean supportedLanguage(String lang) {
        return (lang.equals("de") || lang.equals("it") || lang.equals("es") || lang.equals("en") ||
                lang.equals("fr"));
    }

    /**
     * Turns the default locale into a suffix for XML element names: Locale.getLanguage gives the
     * lowercase ISO 639 code, so de stays de while pt becomes en.
     */
    private String deviceLanguageToXML() {
        String deviceLanguage = Locale.getDefault().getLanguage();

        // If language is not supported, return default value.
        if (!supportedLanguage(deviceLanguage)) {
            Log.d(TAG, "Device locale not supported; defaulting to English");
            deviceLanguage = "en";
        }

        Log.d(TAG, "Device language = " + deviceLanguage);

        return deviceLanguage;
    }

    /**
     * Sets the prayer text for the device language, e.g. from //preghiera_fr, and returns a 1330
     * ms fade-in; like the card queries it needs at least one match.
     */
    private Animator showPrayerText() {
        String xmlLang = deviceLanguageToXML();
        String xQuery = "//preghiera_" + xmlLang;
        NodeList nodes = dataManager.xPath(xQuery);

        prayerText.setText(nodes.item(0).getTextContent());

        ObjectAnimator appearPrayer = ObjectAnimator.ofFloat(prayerText, "alpha", 1.0F);
        appearPrayer.setDuration(Math.round(1000 * ANIMATION_SPEED_MOD));

        return appearPrayer;
    }

    /**
     * Sends the container and title back to their starting y and alpha; no duration is set, so the
     * animators use the 300 ms default.
     */
    private AnimatorSet hideCardDescription() {
        ObjectAnimator translate = ObjectAnimator.ofFloat(cardTextContainer, "y", screenHeight + 20);
        ObjectAnimator hideTitle = ObjectAnimator.ofFloat(cardTitleText, "alpha", 0.0F);

        AnimatorSet hide = new AnimatorSet();
        hide.playTogether(translate, hideTitle);

        return hide;
    }

    /**
     * Slides every card of both stacks to one x, half the screen width minus card.getCenter().x,
     * e.g. 540 - 150 = 390 on a 1080 px screen with a center x of 150, so both stacks overlap
     * until moveStacks parts them; duration 1000 * 1.33 = 1330 ms.
     */
    private AnimatorSet showCards() {
        ArrayList<CardView> allCards = new ArrayList<>();
        allCards.addAll(leftStack);
        allCards.addAll(rightStack);
        AnimatorSet showAnimations = new AnimatorSet();
        ObjectAnimator[] allAnimations = new ObjectAnimator[allCards.size()];

        int i = 0;
        for (CardView card : allCards) {
            ObjectAnimator xTranslate = ObjectAnimator.ofFloat(card, "x",
                    Math.round((screenWidth / 2.0F) - card.getCenter().x));
            allAnimations[i] = xTranslate;
            i++;
        }

        showAnimations.playTogether(allAnimations);
        showAnimations.setDuration(Math.round(1000 * ANIMATION_SPEED_MOD));

        return showAnimations;
    }

    /**
     * Sends every card in both lists to y = -1000, above the top edge, over 1330 ms.
     */
    private AnimatorSet hideAllCards() {
        ArrayList<CardView> allCards = new ArrayList<>();
        allCards.addAll(leftStack);
        allCards.addAll(rightStack);
        AnimatorSet hideAnimations = new AnimatorSet();
        ObjectAnimator[] allAnimations = new ObjectAnimator[allCards.size()];

        int i = 0;
        for (CardView card : allCards) {
            ObjectAnimator yTranslate = ObjectAnimator.ofFloat(card, "y", -1000.0F);
            allAnimations[i] = yTranslate;
            i++;
        }

        hideAnimations.playTogether(allAnimations);
        hideAnimations.setDuration(Math.round(1000 * ANIMATION_SPEED_MOD));

        return hideAnimations;
    }

    /**
     * Builds two stacks of 17 cards each, parked at x = -500 left of the screen and vertically
     * centred. The right stack is created first, so the left cards are added to the layout after
     * it. Only the top card of each stack, its last element, gets a click listener.
     */
    private void createStacks() {
        rightStack = createStack(NUMBER_OF_CARDS / 2, -500, Math.round(screenHeight / 2.0F));
        leftStack = createStack(NUMBER_OF_CARDS / 2, -500, Math.round(screenHeight / 2.0F));


        final CardView leftTopCard = leftStack.get(leftStack.size() - 1);
        leftTopCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LEFT CARD", "YOU TAPPED ME");
                handleInteraction(leftTopCard);
            }
        });
        final CardView rightTopCard = rightStack.get(rightStack.size() - 1);
        rightTopCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof CardView) {
                    CardView rightTopCard = (CardView) v;
                    Log.i("RIGHT CARD", "YOU TAPPED ME");
                    handleInteraction(rightTopCard);
                }
            }
        });
    }

    /**
     * Passes -distance to each left card's move and +distance to each right card's, so the stacks
     * part in opposite directions; the duration is passed unscaled, unlike the animations that
     * apply ANIMATION_SPEED_MOD.
     */
    private AnimatorSet moveStacks(final float distance, int duration) {
        AnimatorSet separate = new AnimatorSet();
        for (CardView leftCard : leftStack) {
            separate.playTogether(leftCard.move(-distance, duration));
        }
        for (CardView rightCard : rightStack) {
            separate.playTogether(rightCard.move(distance, duration));
        }

        return separate;
    }

    /**
     * Scales the card to 1.23x and straightens its random tilt to 0 degrees; a duration of 200
     * becomes round(200 * 1.33) = 266 ms.
     */
    private AnimatorSet raiseCard(CardView card, int duration) {
        AnimatorSet raise = card.scaleAnimation(RAISE_CARD_SCALAR);
        raise.playTogether(ObjectAnimator.ofFloat(card, "rotation", 0.0F));
        raise.setDuration(Math.round(duration * ANIMATION_SPEED_MOD));

        return raise;
    }

    /**
     * Shrinks every card in the stack to 0.8x together, each timed by lowerCard.
     */
    private AnimatorSet lowerStack(ArrayList<CardView> stack, int duration) {
        AnimatorSet lowerAllCards = new AnimatorSet();

        for (CardView card : stack) {
            lowerAllCards.playTogether(lowerCard(card, duration));
        }

        return lowerAllCards;
    }

    /**
     * Same duration rule as raiseCard, 200 giving 266 ms, but the card's tilt is left as it is.
     */
    private AnimatorSet lowerCard(CardView card, int duration) {
        AnimatorSet lower = card.scaleAnimation(LOWER_CARD_SCALAR);
        lower.setDuration(Math.round(duration * ANIMATION_SPEED_MOD));

        return lower;
    }

    /**
     * Moves each left card right and each right card left by half the card-back width plus a
     * random 0 to a quarter card width. Each move repeats 5 times in reverse, so it runs 6 times
     * and ends on a reverse pass at the animator's start value; at 266 ms per run that is 1596 ms.
     */
    private AnimatorSet shuffle() {
        AnimatorSet shuffle = new AnimatorSet();
        // getWidth is the laid-out width and is 0 before layout, which would remove the random
        // spread.
        float randomDeviation = (leftStack.get(0).getWidth() / 4.0F);

        for (int i = 0; i < leftStack.size(); i++) {
            float stackOvershoot = (float) (Math.random() * randomDeviation);
            CardView card = leftStack.get(i);
            // The duration passed to move is replaced by the scaled setDuration that follows.
            ObjectAnimator anim = card.move(stackDistance / 2.0F + stackOvershoot, SHUFFLE_TIME);
            anim.setRepeatCount(SHUFFLES);
            anim.setDuration(Math.round(SHUFFLE_TIME * ANIMATION_SPEED_MOD));
            shuffle.playTogether(anim);
            anim.setRepeatMode(ValueAnimator.REVERSE);
        }

        for (int i = 0; i < rightStack.size(); i++) {
            float stackOvershoot = (float) (Math.random() * randomDeviation);
            CardView card = rightStack.get(i);
            ObjectAnimator anim = card.move(-stackDistance / 2.0F - stackOvershoot, SHUFFLE_TIME);
            anim.setRepeatCount(SHUFFLES);
            anim.setDuration(Math.round(SHUFFLE_TIME * ANIMATION_SPEED_MOD));
            anim.setRepeatMode(ValueAnimator.REVERSE);
            shuffle.playTogether(anim);
        }

        return shuffle;
    }

    /**
     * Each card gets a random tilt in [-5, 5) degrees: Math.random() * 10 - 5. Cards are appended
     * in creation order, so the last element was added to the layout last and is the one used as
     * the top card.
     */
    private ArrayList<CardView> createStack(int numberOfCards, int posX, int posY) {
        ArrayList<CardView> stack = new ArrayList<>(numberOfCards);
        final float angleDeviation = 5.0F;

        for (int i = 0; i < numberOfCards; i++) {
            CardView card = createCard(posX, posY);
            float randomAngle = (float) (Math.random() * 2 * angleDeviation - angleDeviation);
            card.setRotation(randomAngle);
            stack.add(card);
        }

        return stack;
    }

    /**
     * Returns the ID at index round(random * (size - 1)) in getCardIDs, so with 22 IDs the index
     * runs 0 to 21; repeats are possible and the list must not be empty. The log shows the index,
     * not the ID.
     */
    private int randomCardNumber() {
        ArrayList<Integer> cardIDs = dataManager.getCardIDs();
        int random = (int) Math.round(Math.random() * (cardIDs.size() - 1));
        int cardID = cardIDs.get(random);
        Log.d(TAG, "Random card=" + random);

        return cardID;
    }

    /**
     * Picks an ID the application's history doesn't hold yet and records it there, so each call
     * grows the history by one until it is reset.
     */
    private int randomCardNotYetChosen() {
        ArrayList<Integer> drawnCards = owner.getDrawnCards();
        ArrayList<Integer> allCardIDs = dataManager.getCardIDs();
        int cardID;

        Log.d(TAG, "We have already drawn " + drawnCards.size() + " cards.");

        // Once every card ID has been drawn, the history is cleared and the pick is made from the
        // full set, then recorded as the first of the new round.
        if (drawnCards.size() >= allCardIDs.size()) {
            // We came to a full circle... we better start anew.
            Log.d(TAG, "We have drawn all cards already, start anew!");
            owner.clearDrawnCards();
            cardID = randomCardNumber();
            owner.addDrawnCard(cardID);
        } else {
            // Take out all previously drawn cards from all possible card IDs.
            allCardIDs.removeAll(drawnCards);

            // Same index rule as randomCardNumber over the remaining IDs; with 22 IDs and 21 drawn
            // only one remains, and round(r * 0) = 0 picks it.
            int random = (int) Math.round(Math.random() * (allCardIDs.size() - 1));
            cardID = allCardIDs.get(random);
            Log.d(TAG, "Random card=" + random);

            owner.addDrawnCard(cardID);
        }

        return cardID;
    }

    /**
     * Fans the cards in the lists along an arc with a radius of half the screen width, from 54 to
     * just under 126 degrees, turning each card by its angle minus 90 and halving its scale, all
     * over 1330 ms. From STORE_RIGHT_CARD 32 cards share the arc, so each step is 0.4 * PI / 32
     * rad (2.25 degrees) and rotations run from -36 to 33.75 degrees.
     */
    private AnimatorSet arrangeCardsRadially() {
        AnimatorSet allAnimations = new AnimatorSet();

        // allCards is leftStack itself, not a copy, so after this call leftStack holds every card
        // from both stacks.
        ArrayList<CardView> allCards = leftStack;
        allCards.addAll(rightStack);

        float angleMiddle = (float) Math.PI / 2.0F;
        float angleRange = (float) Math.PI / 5.0F;

        // The pivot is shifted left and up by 1.5 times the first card's getCenter() values; each
        // card's target then adds back half of its own getCenter() value.
        float pivotX = (screenWidth / 2.0F) - (allCards.get(0).getCenter().x * 1.5F);
        float pivotY = (screenHeight / 3.0F) - (allCards.get(0).getCenter().y * 1.5F);
        float radius = screenWidth / 2.0F;
        double angleDelta = 2.0F * angleRange / allCards.size();
        double angle = angleMiddle - angleRange;

        float newPosX, newPosY, scalar;

        for (CardView card : allCards) {
            newPosX = (float) (radius * Math.cos(angle) + pivotX);
            newPosY = (float) (radius * Math.sin(angle) + pivotY);

            // Remove child while animating
            layout.removeView(card);

            scalar = 0.5F;
            ObjectAnimator rotation = ObjectAnimator.ofFloat(card, "rotation", (float)
                    Math.toDegrees(angle) - 90);
            ObjectAnimator xPos = ObjectAnimator.ofFloat(card, "x", card.getCenter().x / 2.0F + newPosX);
            ObjectAnimator yPos = ObjectAnimator.ofFloat(card, "y", card.getCenter().y / 2.0F + newPosY);
            AnimatorSet scaleCard = card.scaleAnimation(scalar);

            // Re-adding appends the card as the last child of the layout, so cards later in the
            // loop end up above earlier ones.
            layout.addView(card);
            angle += angleDelta;

            allAnimations.playTogether(xPos, yPos, rotation, scaleCard);
        }
        allAnimations.setDuration(Math.round(1000 * ANIMATION_SPEED_MOD));

        return allAnimations;
    }

    /**
     * Slides the button in until its right edge is 10 px from the screen edge, e.g. 1080 - 200 -
     * 10 = 870 for a 200 px button, over 1330 ms.
     */
    private Animator showDoneButton() {
        ObjectAnimator show = ObjectAnimator.ofFloat(doneButton, "x", screenWidth - doneButton.getWidth() - 10);
        show.setDuration(Math.round(1000 * ANIMATION_SPEED_MOD));

        return show;
    }

    /**
     * Takes the card out of the list as soon as this is called; its view stays in the layout and
     * only turns invisible when the returned zero-length fade plays.
     */
    private Animator removeCard(ArrayList<CardView> fromWhichStack, CardView cardView) {
        fromWhichStack.remove(cardView);
        ObjectAnimator opacity = ObjectAnimator.ofFloat(cardView, "alpha", 0.0F);
        opacity.setDuration(0);

        return opacity;
    }

    /**
     * Acts only for cardInFocus while input is unlocked; at most one branch runs per call because
     * gameState is not changed here. Each branch starts its step's animations and locks input, and
     * every branch but STORE_DRAWN_CARD attaches animationEndListener.
     */
    private void handleInteraction(CardView cardView) {
        if (cardView == cardInFocus && !lockInput) {
            // Hide instructional text
            descriptionTextAnimation("", 0).start();

            if (gameState == GameState.TAP_TO_SHUFFLE) {
                AnimatorSet animations = new AnimatorSet();

                AnimatorSet raiseAndLower = new AnimatorSet();
                // Last part of the sequence: the left top card is raised for the next tap while
                // the right stack shrinks.
                raiseAndLower.playTogether(raiseCard(cardView, 200), lowerStack(rightStack, 200));
                // Started on its own with a 1000 ms delay, so its timing is not tied to the
                // shuffle sequence.
                descriptionTextAnimation(getString(R.string.L_MSG_TAPLEFT), 1000).start();

                // Order: shuffle in place, then part the stacks by half the card-back width each
                // way, then raise and lower; cardInFocus stays on the left top card for
                // TAP_LEFT_CARD.
                animations.playSequentially(shuffle(), moveStacks(stackDistance / 2.0F, 200), raiseAndLower);
                animations.addListener(animationEndListener);

                animations.start();
                lockInput();
            }

            if (gameState == GameState.TAP_LEFT_CARD) {
                // The revealed ID comes from randomCardNumber, so it ignores the draw history and
                // may repeat.
                int random = randomCardNumber();
                AnimatorSet showAnimation = cardView.flipAndFocusOn(screenWidth / 2.0F,
                        screenHeight / 2.0F, random);

                Animator cardDescription = showCardDescription(random);
                showAnimation.playTogether(cardDescription);
                showAnimation.start();
                lockInput();

                showAnimation.addListener(animationEndListener);
            } else if (gameState == GameState.STORE_LEFT_CARD) {
                drawnCard = cardView;
                AnimatorSet hideAnimation = new AnimatorSet();

                // Flips the card back onto the position of the left stack's bottom card while
                // raising the right stack's top card and shrinking the left stack.
                hideAnimation.playTogether(
                        hideCardDescription(),
                        cardView.flipBack(leftStack.get(0).getX(), leftStack.get(0).getY()),
                        raiseCard(rightStack.get(rightStack.size() - 1), 200),
                        lowerStack(leftStack, 200));
                descriptionTextAnimation(getString(R.string.L_MSG_TAPRIGHT), 200).start();

                hideAnimation.start();
                lockInput();

                hideAnimation.addListener(animationEndListener);
                // Focus moves to the right top card, so taps on the left card are ignored from
                // here on.
                cardInFocus = rightStack.get(rightStack.size() - 1);
            }

            if (gameState == GameState.TAP_RIGHT_CARD) {
                AnimatorSet showAnim = raiseCard(cardView, 200);
                int cardType = randomCardNumber();
                Animator cardDescription = showCardDescription(cardType);
                showAnim.playTogether(cardView.flipAndFocusOn(screenWidth / 2.0F,
                        screenHeight / 2.0F, cardType), cardDescription);
                // The right cards were added to the layout before the left ones, so this card is
                // brought to the front before it flips.
                cardView.bringToFront();
                bringToFrontAndInvalidate(cardView);

                lockInput();
                showAnim.addListener(animationEndListener);
                showAnim.start();
            } else if (gameState == GameState.STORE_RIGHT_CARD) {
                AnimatorSet storeAnimation = new AnimatorSet();

                // The description slides away at once, apart from the sequence below.
                hideCardDescription().start();
                // Arguments are built left to right before anything plays: shuffle() is built
                // while both chosen cards are still in the lists, then both removeCard calls drop
                // them, so arrangeCardsRadially fans only the rest.
                storeAnimation.playSequentially(
                        cardView.flipBack(
                                rightStack.get(0).getX(),
                                rightStack.get(0).getY()),
                        shuffle(),
                        removeCard(rightStack, cardView),
                        removeCard(leftStack, drawnCard),
                        arrangeCardsRadially());
                descriptionTextAnimation(getString(R.string.L_MSG_CHOOSECARD), 0).start();

                storeAnimation.start();
                lockInput();

                storeAnimation.addListener(animationEndListener);
            } else if (gameState == GameState.DRAW_CARD) {
                // Only this step uses the draw history, so the kept card avoids earlier IDs until
                // every ID has been drawn.
                int random = randomCardNotYetChosen();
                AnimatorSet all = cardView.flipAndFocusOn(screenWidth / 2.0F, screenHeight / 2.0F, random);
                AnimatorSet scale = cardView.scaleAnimation(RAISE_CARD_SCALAR);
                Animator cardDescription = showCardDescription(random);

                all.playTogether(scale, cardDescription);

                // Called once per drawn card, as soon as the reveal is built and before it plays.
                owner.doPayment();

                all.addListener(animationEndListener);
                lockInput();
                all.start();
            } else if (gameState == GameState.STORE_DRAWN_CARD) {
                AnimatorSet storeAnimation = new AnimatorSet();

                hideCardDescription().start();
                // Flips the kept card back while moving it to y = -1000 with the rest, so every
                // card leaves through the top.
                storeAnimation.playTogether(cardView.flipBack(rightStack.get(0).getX(), -1000.0F),
                        hideAllCards());
                storeAnimation.start();
                lockInput();
                // The button's click finishes the activity.
                showDoneButton().start();
                showPrayerText().start();
            }
        }
    }

    private ArrayList<CardView> storedCards;

    private AnimatorSet storeCard(CardView card, ArrayList<CardView> stack) {
        if (stack == null) {
            // Remove from left or right stack.
            boolean cardFound = false;
            int i;
            for (i = 0; i < leftStack.size(); i++) {
                if (leftStack.get(i) == card) {
                    leftStack.remove(i);
                    cardFound = true;
                    break;
                }
            }
            if (!cardFound) {
                for (i = 0; i < rightStack.size(); i++) {
                    if (rightStack.get(i) == card) {
                        rightStack.remove(i);
                        break;
                    }
                }
            }
        } else {
            stack.remove(stack.size() - 1);
        }

        final float shrinkFactor = 0.70F;
        final int margin = 10;
        int totalWidthCards = 0;

        for (CardView storedCard : storedCards) {
            totalWidthCards += storedCard.getWidth() * shrinkFactor + margin;
        }

        AnimatorSet storeAnimation = new AnimatorSet();
        ObjectAnimator xAnimation = ObjectAnimator.ofFloat(card, "x", totalWidthCards);
        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(card, "y", getResources().getDisplayMetrics().heightPixels -
                ((card.getCenter().y * (1.0F / shrinkFactor)) / 2.0F));
        AnimatorSet scaleAnim = card.scaleAnimation(shrinkFactor);
        storeAnimation.playTogether(xAnimation, yAnimation, scaleAnim);

        storedCards.add(card);

        return storeAnimation;
    }

    /**
     * The only place gameState changes in this activity; it is public, so objects given this
     * activity are able to call it.
     */
    public void nextGameState() {
        gameState = gameState.successor();
    }

    /**
     * While set, handleInteraction does nothing and the drag handling in createCard is skipped.
     */
    public void lockInput() {
        lockInput = true;
    }

    public void unlockInput() {
        lockInput = false;
    }

    /**
     * Creates a card at the given position, attaches the touch handling shared by all cards and
     * adds it to the card layout, which fixes its drawing order.
     */
    private CardView createCard(int posX, int posY) {

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.cardLayout);
        final CardView card = new CardView(this, posX, posY);
        // Outside DRAW_CARD, or while input is locked, every touch event goes to handleInteraction
        // and false is returned so the view's click handling still runs. In DRAW_CARD with input
        // unlocked, the card follows the finger and is judged on release.
        card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View targetView, MotionEvent event) {
                CardView card = (CardView) targetView;

                if (gameState != GameState.DRAW_CARD || lockInput) {
                    // Otherwise we just call handle interaction.
                    handleInteraction(card);

                    return false;
                }

                // Else (only in DRAW_CARD mode for now) we will handle the drag and drop actions.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            card.setRotation(0.0F);
                            // Centres the card under the finger using raw screen coordinates and
                            // straightens it.
                            card.setX(event.getRawX() - targetView.getWidth() / 2.0F);
                            card.setY(event.getRawY() - targetView.getHeight() / 2.0F);
                        }
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        if (!isDragging) {
                            // Remembers where the card rested so a short drag can put it back.
                            cardOriginX = card.getX();
                            cardOriginY = card.getY();
                            cardRotation = card.getRotation();
                            Log.d(TAG, "cardOriginX = " + cardOriginX);
                            Log.d(TAG, "cardOriginY = " + cardOriginY);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "Card X = " + card.getX());
                        Log.d(TAG, "Card Y = " + card.getY());

                        float dx = card.getX() - cardOriginX;
                        float dy = card.getY() - cardOriginY;
                        // For example a drop 120 px right and 160 px down gives sqrt(14400 +
                        // 25600) = 200 px, which meets the 175 px minimum and counts as a draw; a
                        // 100 px drag sends the card back.
                        float distance = (float) Math.sqrt(dx*dx + dy*dy);
                        Log.d(TAG, "Card drawn " + distance + " px");

                        // If we have exceeded the minimum required distance, this is a valid card.
                        if (distance >= dragMinDistance) {
                            bringToFrontAndInvalidate(card);
                            // Focus must be set before handleInteraction, which ignores any card
                            // other than cardInFocus.
                            CardActivity.this.cardInFocus = card;
                            handleInteraction(card);
                        } else {
                            // Animates the card back to the position and tilt saved on
                            // ACTION_DOWN, using the default duration.
                            Animator xMove = ObjectAnimator.ofFloat(card, "x", cardOriginX);
                            Animator yMove = ObjectAnimator.ofFloat(card, "y", cardOriginY);
                            Animator rotationAnim = ObjectAnimator.ofFloat(card, "rotation", cardRotation);
                            AnimatorSet returnCardAnimations = new AnimatorSet();
                            returnCardAnimations.playTogether(xMove, yMove, rotationAnim);
                            returnCardAnimations.start();
                        }

                        isDragging = false;
                        return true;
                }
                return false;
            }
        });
        layout.addView(card);

        return card;
    }

    /**
     * Set by every handleInteraction branch; while true, taps do nothing and drags are not
     * handled.
     */
    private boolean lockInput = false;

    /**
     * The one card handleInteraction acts on: the left top card at start, the right top card from
     * STORE_LEFT_CARD on, and a dragged card in DRAW_CARD.
     */
    private CardView cardInFocus;
    /**
     * In both stacks the top card is the last element.
     */
    private ArrayList<CardView> leftStack;
    private ArrayList<CardView> rightStack;
    private RelativeLayout layout;
    /**
     * Card-back intrinsic width, set in onCreate; shuffle and the TAP_TO_SHUFFLE step move cards
     * by half of it.
     */
    private float stackDistance;
    private int screenWidth;
    private int screenHeight;

    private TextView instructionsText;
    private TextView cardText;
    private ScrollView cardTextContainer;
    private TextView cardTitleText;

    /**
     * Split evenly, 17 cards per stack.
     */
    private static final int NUMBER_OF_CARDS = 34;
    /**
     * Repeat count for each shuffle move: 5 repeats means 6 runs.
     */
    private static final int SHUFFLES = 5;
    private static final int SHUFFLE_TIME = 200;
    private static final int NO_OF_ANGELS = 5;
    private static final float LOWER_CARD_SCALAR = 0.80F;
    private static final float RAISE_CARD_SCALAR = 1.23F;
    /**
     * Multiplies animation durations, so values above 1 slow them: 1000 ms becomes 1330 ms.
     */
    private static final float ANIMATION_SPEED_MOD = 1.33F;
    /**
     * Intent extra naming an XML file in the app's private storage to use instead of the packaged
     * data.
     */
    public static final String XML_FILE_KEY = "XML_FILE";
}
