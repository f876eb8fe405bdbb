/*
 * Each ball is a View that keeps its own place and motion and draws at most one lottery number.
 * The constructor calls initialize, which makes the Random and Timer and drops the ball at a
 * random point; start then schedules a task that moves it on the Timer's thread. On a hit,
 * checkHit calls drawNumber, which picks a number that no filled slot of the static
 * MainActivity.luckyNumbers holds, stores it in the first free slot, cancels the timer and posts
 * it to MainActivity.handler. The position fields are written by the Timer thread and read by
 * whichever thread calls checkHit.
 */
package com.jalnero;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;

import config.LotteryConfig;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One ball per instance: a Timer thread moves it every 30 ms, and a touch close enough draws one
 * number and stops it for good.
 */
public class Ball extends View {
    public String label;
    public int index;
    /**
     * Directions are signs, +1 or -1, and speeds are steps in pixels per tick; each tick
     * multiplies one by the other.
     */
    private int directionX = 1, directionY = 1;
    private int speedX = 1, speedY = 1;
    /**
     * Changed by the timer task and read by checkHit.
     */
    public int positionX, positionY;
    /**
     * Zero until drawNumber runs, then the number this ball drew.
     */
    public int luckyNumber;
    /**
     * True from initialize or start; only drawNumber sets it false, so stop alone leaves the ball
     * able to draw.
     */
    public boolean running;
    /**
     * Taken from MyCustomView.ballSize when the ball is built; a later change to ballSize does not
     * reach it.
     */
    final int halfSize = MyCustomView.ballSize / 2;
    // For time
    Timer timer;
    Random random;

    Ball(Context context, String label, int index) {
        super(context);
        this.label = label;
        this.index = index;
        this.initialize();
    }

    /**
     * Called only from checkHit on a hit; it returns the number after storing it, stopping the
     * ball and sending it to the activity.
     */
    private int drawNumber() {
        StringBuffer sb = new StringBuffer("");
        // The bound is inclusive at both ends; with min 1 and max 45, nextInt(45) gives 0..44, and
        // adding 1 gives 1..45.
        luckyNumber = random.nextInt(LotteryConfig.maxNumber - LotteryConfig.minNumber + 1) + LotteryConfig.minNumber;

        // Scans every slot for the drawn number; a match re-rolls and, through i = -1, starts the
        // scan over from slot 0.
        for (int i = 0; i < LotteryConfig.ballCount; ++i) {
            // Slots holding null or 0 are unfilled and take no part in the duplicate check.
            if (MainActivity.luckyNumbers[i] != null && MainActivity.luckyNumbers[i] != 0) {
                if (luckyNumber == MainActivity.luckyNumbers[i]) {
                    Log.d("lucky_number", "Duplicate! before lucky_num number=" + luckyNumber);

                    // Rolls until the value differs from the one just found twice; the new value
                    // may still equal another slot, which the restarted scan catches. With range
                    // 1..3 and slots holding 1 and 2, a roll of 1 clashes, 2 replaces it, the
                    // rescan finds 2, then 1 clashes again and 3 passes.
                    while (true) {
                        // recompute for new lucky_num number
                        int newLuckyNumber = random.nextInt(LotteryConfig.maxNumber - LotteryConfig.minNumber + 1) + LotteryConfig.minNumber;
                        Log.d("lucky_number", "change to " + newLuckyNumber + " new lucky number.");
                        if (newLuckyNumber != luckyNumber) {
                            luckyNumber = newLuckyNumber;
                            // Check the new number against every slot again, while the range has a
                            // distinct number for every ball.
                            if (LotteryConfig.maxNumber - LotteryConfig.minNumber + 1 >= LotteryConfig.ballCount)
                                i = -1;
                            break;
                        }
                    }
                }
            } // if
        } // end for

        // The number goes into the first slot that is null or not positive; if every slot is
        // filled it is not stored but is still sent.
        for (int i = 0; i < LotteryConfig.ballCount; ++i) {
            if (MainActivity.luckyNumbers[i] == null || MainActivity.luckyNumbers[i] <= 0) {
                // found an empty space, so assign number=luckyNumber value
                synchronized (this) {
                    MainActivity.luckyNumbers[i] = luckyNumber;
                }
                sb.append(MainActivity.luckyNumbers[i] + ", ");
                break;
            } else {
                sb.append(MainActivity.luckyNumbers[i] + ", ");
            }
        } // end for
        // Clearing running makes later checkHit calls on this ball return 0, so each ball yields
        // at most one number.
        running = false;
        // Ends the moving task, so the ball stays where it was hit.
        timer.cancel();
        Log.d("lucky_number", "match and stop!");
        // Send result
        sendResult(luckyNumber, index);
        return luckyNumber;
    }

    /**
     * MyCustomView.screenWidth and availHeight must be set first; the start point can be anywhere
     * from 0 to width-1 and 0 to height-1, edges included.
     */
    private void initialize() {
        random = new Random();
        timer = new Timer();
        // nextInt needs a positive bound, so screenWidth and availHeight must be above 0 before
        // any ball is built.
        positionX = random.nextInt(MyCustomView.screenWidth);
        positionY = random.nextInt(MyCustomView.availHeight);
        // This speed lasts only until the first tick, which sets speedX to 0..4 before moving.
        speedX = random.nextInt(100);
        running = true;
    }

    /**
     * what=1 is the code MainActivity's handler checks; arg1 carries the number and arg2 the ball
     * index. Nothing is sent while the handler is null.
     */
    private static void sendResult(int luckyNumber, int index) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = luckyNumber;
        msg.arg2 = index;
        if (MainActivity.handler != null)
            MainActivity.handler.sendMessage(msg);
    }

    /**
     * Call once per ball: scheduling on a Timer already cancelled by stop or a draw throws
     * IllegalStateException.
     */
    public void start() {
        running = true;
        TimerTask task = new TimerTask() {
            // The right turn point is screenWidth - ballSize and the left is ballSize. Each turn
            // also jolts the other axis by 0..ballSize-1 px and picks a new speedY of 0..4.
            public void run() {
                // bounce off the horizontal edges
                if (positionX >= (MyCustomView.screenWidth - MyCustomView.ballSize)) {
                    directionX = -1;
                    positionY += random.nextInt(MyCustomView.ballSize);
                    speedY = random.nextInt(5);
                } else if (positionX <= MyCustomView.ballSize) {
                    directionX = 1;
                    positionY -= random.nextInt(MyCustomView.ballSize);
                    speedY = random.nextInt(5);
                }

                // bounce off the vertical edges
                if (positionY >= MyCustomView.availHeight - MyCustomView.ballSize * 3) {
                    // The bottom turn point leaves three ball sizes of room: with availHeight 800
                    // and ballSize 40 the ball turns back at y 680 or more.
                    directionY = -1;
                    positionX -= random.nextInt(MyCustomView.ballSize);
                    speedY = random.nextInt(5);
                } else if (positionY <= MyCustomView.ballSize) {
                    directionY = 1;
                    positionX += random.nextInt(MyCustomView.ballSize);
                    speedY = random.nextInt(5);
                }

                // randomize converging path slightly
                speedX = random.nextInt(5);
                // Both axes move by the same step of speedX+speedY, each 0..4, so the ball moves
                // diagonally by 0..8 px per tick.
                positionX += (directionX * (speedX + speedY));
                positionY += (directionY * (speedX + speedY));
            }
        };
        // The first move comes after 1 s, then every 30 ms on the Timer's own thread.
        timer.schedule(task, 1000, 30);
    }

    /**
     * Returns 0 for a miss or for a ball that has already drawn, otherwise the number drawNumber
     * picked.
     */
    public int checkHit(int x2, int y2) {
        if (!this.running)
            return 0;
        int x1 = positionX, y1 = positionY;
        // The touch point is shifted back by half a ball before measuring. With ballSize 40, any
        // touch within 60 px counts as a hit.
        double distance = Math.sqrt(Math.pow(Math.abs(x2 - halfSize - x1), 2.0) + Math.pow(Math.abs(y2 - halfSize - y1), 2.0));
        if (distance <= MyCustomView.ballSize * 1.5F) // hit if distance is at most ball size * 1.5
            return drawNumber(); // return lucky_num number
        return 0;
    }

    /**
     * Only cancels the timer; running stays true, so checkHit can still draw a number from a
     * stopped ball.
     */
    public void stop() {
        timer.cancel();
    }
}
