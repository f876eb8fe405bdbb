/*
 * Robolectric tests of the play screen. Each test launches MainActivity through a full setup,
 * drives it with MotionEvents and menu clicks, and checks the static game state, the status text,
 * toasts, sounds and what the custom view draws. Balls move on real Timer threads while
 * Robolectric's main looper stays paused, so the helpers stop a ball before touching it and idle
 * the looper to deliver the draw's message. The static helpers and the reset methods are also used
 * by the settings tests.
 */
package com.jalnero;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics lets bitmaps decode and draw real pixels, which the background and text checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** The game's state is static: each test starts from a new process's defaults. */
    @Before
    public void resetGame() {
        MainActivity.balls = null;
        MainActivity.welcomeShown = false;
        MainActivity.openingSettings = false;
        MainActivity.soundIndex = 0;
    }

    @After
    public void stopBalls() {
        // Balls is null once the activity has stopped; otherwise the Timer threads of its balls
        // would keep running into the next test.
        if (MainActivity.balls != null)
            for (Ball ball : MainActivity.balls) ball.stop();
    }

    static MainActivity launch() {
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Stops the ball where it is and lifts a finger on it, then lets the draw's message arrive. */
    private static void liftOn(MainActivity activity, Ball ball) {
        // Stopping first keeps the Timer thread from moving the ball between reading its position
        // and the lift. After checkHit's half-ball shift, a lift at the ball's own position is
        // halfSize times the square root of two away, well inside the hit radius.
        ball.stop();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ball.positionX, ball.positionY, 0));
        // sendResult posts to the handler, whose message runs only when the paused main looper is
        // idled.
        shadowOf(getMainLooper()).idle();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    /** A Random whose nextInt gives the given values first. */
    private static Random rolls(Integer... values) {
        Deque<Integer> queue = new ArrayDeque<>(Arrays.asList(values));
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // A queued value is returned whatever the bound, so each must be below the bound
                // of the call that takes it; once the queue is empty, real random values follow.
                return queue.isEmpty() ? super.nextInt(bound) : queue.poll();
            }
        };
    }

    private static boolean redrawPending() throws Exception {
        Field task = MainActivity.class.getDeclaredField("refreshTask");
        task.setAccessible(true);
        // Reads the private static refreshTask Runnable and asks uiHandler whether it is still
        // queued.
        return MainActivity.uiHandler.hasCallbacks((Runnable) task.get(null));
    }

    /** The texts the play screen draws: the range line and the numbers of stopped balls. */
    static List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        // Only drawText is overridden, so other drawing still goes to a throwaway 320 by 480
        // bitmap while the strings are collected in order.
        MainActivity.getCustomView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** True when the play screen's background is the given drawable's colour. */
    static boolean showsBackground(int drawable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The drawable is taken as one flat colour, so its first pixel stands for all of it; the
        // view's background pixel at (5, 5) must match it exactly.
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable, options);
        return MainActivity.getCustomView().background.getPixel(5, 5) == expected.getPixel(0, 0);
    }

    @Test
    public void launchShowsBackgroundMovingBallsRangeLineAndWelcome() throws Exception {
        launch();
        assertEquals(5, MainActivity.balls.length);
        assertTrue(showsBackground(R.drawable.bg1));
        // These are the LotteryConfig defaults: 1 to 39 and 5 balls.
        assertTrue(drawnTexts().contains("1~39/5 ball."));
        String welcome = ShadowToast.getTextOfLatestToast();
        assertTrue(welcome, welcome.contains("39 numbers, 5 balls."));

        int x = MainActivity.balls[0].positionX, y = MainActivity.balls[0].positionY;
        // A real sleep is needed because the Timer runs on the wall clock; 1.5 s passes the first
        // move at 1 s.
        Thread.sleep(1500);
        assertTrue(x != MainActivity.balls[0].positionX || y != MainActivity.balls[0].positionY);
    }

    /** Ball 0 is the first that a lift is checked against. */
    @Test
    public void liftOnRunningBallDrawsNumberInRange() {
        MainActivity activity = launch();
        Ball ball = MainActivity.balls[0];
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ball.positionX, ball.positionY, 0));
        // A press alone draws nothing; only the lift is checked.
        assertEquals(0, (int) MainActivity.luckyNumbers[0]);
        liftOn(activity, ball);

        int number = ball.luckyNumber;
        assertTrue(number >= 1 && number <= 39);
        assertFalse(ball.running);
        assertTrue(drawnTexts().contains("" + number));
        assertTrue(shadowOf(MainActivity.getSoundPool(activity)).wasResourcePlayed(R.raw.c));
        assertEquals("Number  " + number + " from the white ball: a fresh start.", ShadowToast.getTextOfLatestToast());
        assertTrue(status(activity).contains("" + number));
    }

    @Test
    public void drawnNumbersShowSortedAndFarLiftDrawsNothing() {
        MainActivity activity = launch();
        // This point is far from every ball, so checkHit returns 0 for all and none stops.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000, -1000, 0));
        for (Ball ball : MainActivity.balls) assertTrue(ball.running);

        // Each stopped ball is skipped, so a lift on the next one always draws from it.
        for (Ball ball : MainActivity.balls) {
            liftOn(activity, ball);
            assertFalse(ball.running);
        }
        // The status looks like [a, b, c]; brackets and spaces are stripped before splitting on
        // commas.
        String[] shown = status(activity).replaceAll("[\\[\\] ]", "").split(",");
        assertEquals(5, shown.length);
        for (int i = 1; i < shown.length; i++)
            assertTrue(Integer.parseInt(shown[i - 1]) <= Integer.parseInt(shown[i]));
    }

    /** The third ball rolls 1, then 2 and 1 again, each equal to an earlier draw, then 3. */
    @Test
    public void reRolledNumberIsCheckedAgainstEveryEarlierDraw() {
        // Type 0 is the custom type, here 3 balls from 1 to 3, so the range exactly covers the
        // balls and the rescan in drawNumber applies.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_number_type", "0").putString("key_ball_number", "3")
                .putString("key_number_min", "1").putString("key_number_max", "3").commit();
        MainActivity activity = launch();
        for (int i = 0; i < 3; i++) {
            MainActivity.balls[i].stop();
            // Stopping first keeps the timer task from taking the queued rolls. Each roll r
            // becomes number r+1, so ball 0 rolls 0 for 1 and ball 1 rolls 1 for 2.
            MainActivity.balls[i].random = i < 2 ? rolls(i) : rolls(0, 1, 0, 2);
            liftOn(activity, MainActivity.balls[i]);
        }
        assertEquals("[1, 2, 3]", status(activity));
    }

    @Test
    public void everyBallOfACustomRoundHasItsOwnSound() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_number_type", "0").putString("key_ball_number", "10").commit();
        launch();
        // Ten balls need ten loaded sounds, each with a non-zero id.
        assertEquals(10, MainActivity.soundIds.length);
        for (int id : MainActivity.soundIds) assertNotEquals(0, id);
    }

    @Test
    public void resetMenuStartsNewRound() {
        MainActivity activity = launch();
        liftOn(activity, MainActivity.balls[0]);
        Ball[] before = MainActivity.balls;

        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        // Reset builds a new ball array, clears every slot to 0 and empties the status text.
        assertNotSame(before, MainActivity.balls);
        for (Integer number : MainActivity.luckyNumbers) assertEquals(0, (int) number);
        assertEquals("", status(activity));
    }

    @Test
    public void leavingAndExitMenuEndTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A resumed activity has its redraw queued on uiHandler; stopping clears the balls,
        // removes that callback and finishes.
        assertTrue(redrawPending());
        controller.pause().stop();
        assertNull(MainActivity.balls);
        assertFalse(redrawPending());
        assertTrue(controller.get().isFinishing());

        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutMenuShowsDialog() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Lottery Picker", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void launchUsesSavedSettings() {
        // Type 496 gives 6 balls from 1 to 49, and background index 3 maps to bg4, one past the
        // index, as 0 maps to bg1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_number_type", "496").putString("key_bg_type", "3").commit();
        launch();
        assertEquals(6, MainActivity.balls.length);
        assertTrue(drawnTexts().contains("1~49/6 ball."));
        assertTrue(showsBackground(R.drawable.bg4));
    }
}
