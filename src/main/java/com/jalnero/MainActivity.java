/*
 * Runs a lottery screen of moving balls. startGame sizes balls, luckyNumbers and soundIds by
 * LotteryConfig.ballCount, starts each Ball, loads sounds and schedules refreshTask to redraw the
 * custom view; stopGame undoes all of it. onResume starts a game, onStop stops it, and the reset
 * menu item stops and then starts a new one. A finger lift goes to checkBallHit, and each message
 * with what 1 on the static handler plays the next sound, shows a line of text and lists the
 * sorted luckyNumbers in tv_status. The static openingSettings flag lasts across the trip to
 * SettingActivity.
 */
package com.jalnero;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import config.LotteryConfig;
import config.TextSizeUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

/**
 * State is static so Ball can reach it. In luckyNumbers, 0 marks a slot with no number yet.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it always holds the latest activity instance.
     */
    static MainActivity instance;
    static Handler handler;

    // UI thread handler
    static final Handler uiHandler = new Handler();
    /**
     * Static, so refreshTask, which is static too, can reach the view without an activity
     * reference.
     */
    private static MyCustomView customView;

    /**
     * Set before leaving for settings; onStart uses it to reload settings and onStop uses it to
     * avoid finishing.
     */
    static boolean openingSettings = false;
    static String statusText = "";
    /**
     * Static, so the welcome toast appears once per process even when games are reset or the
     * activity is recreated.
     */
    static boolean welcomeShown = false;
    public static Integer[] luckyNumbers;
    public static Ball[] balls;

    public static int soundIndex;
    public static int[] soundIds;
    private SoundPool soundPool;

    /**
     * Re-posts itself every 33 ms, about 30 redraws a second, until stopGame removes it.
     */
    private static final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (getCustomView() != null) getCustomView().invalidate();
            // 30fps
            uiHandler.postDelayed(this, 33);
        }
    };

    static SoundPool getSoundPool(MainActivity activity) {
        return activity.soundPool;
    }

    static MyCustomView getCustomView() {
        return customView;
    }

    /**
     * Skips balls that are not running and stops at the first null slot. It also stops at the
     * first ball whose checkHit returns a positive value, so one tap counts for at most one ball.
     */
    private void checkBallHit(int x, int y) {
        if (balls == null) return;
        for (int i = 0; i < LotteryConfig.ballCount; i++) {
            if (balls[i] != null) {
                if (!balls[i].running) continue;
                int n = balls[i].checkHit(x, y);
                if (n > 0) break;
            } else return;
        }
    }

    /**
     * soundIds must already be allocated. Slots 0-4 get fixed sounds; each slot from 5 upward gets
     * a or b at random.
     */
    private void loadSounds() {
        // Returning here keeps a second call from creating another pool while the first is still
        // held.
        if (soundPool != null) return;
        // at most 7 simultaneous streams
        soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < LotteryConfig.ballCount; ++i) {
            switch (i) {
                case 0:
                    soundIds[i] = soundPool.load(this, R.raw.c, 1);
                    break;

                case 1:
                    soundIds[i] = soundPool.load(this, R.raw.d, 1);
                    break;

                case 2:
                    soundIds[i] = soundPool.load(this, R.raw.e, 1);
                    break;

                case 3:
                    soundIds[i] = soundPool.load(this, R.raw.f, 1);
                    break;

                case 4:
                    soundIds[i] = soundPool.load(this, R.raw.g, 1);
                    break;

                default:
                    // A new Random is made for each slot, so the a/b choice is drawn fresh each
                    // time sounds load.
                    if (new Random().nextBoolean()) {
                        soundIds[i] = soundPool.load(this, R.raw.a, 1);
                    } else {
                        soundIds[i] = soundPool.load(this, R.raw.b, 1);
                    }
                    break;
            } // switch
        } // for
    } // loadSounds()

    /**
     * The balls null check makes repeat calls, such as from onResume, do nothing while a game
     * exists, so ball threads are not started twice.
     */
    private synchronized void startGame() {
        if (balls == null) {
            balls = new Ball[LotteryConfig.ballCount];
            luckyNumbers = new Integer[LotteryConfig.ballCount];
            soundIds = new int[LotteryConfig.ballCount];

            for (int i = 0; i < luckyNumbers.length; ++i) {
                luckyNumbers[i] = 0;
                soundIds[i] = 0;
            }

            for (int i = 0; i < LotteryConfig.ballCount; ++i) {
                // The label holds the slot index, for example "c[2]" for the third ball.
                String label = "c[" + i + "]";
                balls[i] = new Ball(this, label, i);
                balls[i].start();
            }

            loadSounds();

            TextView tvStatus = findViewById(R.id.tv_status);
            if (tvStatus != null) {
                tvStatus.setText("");
            }

            if (!welcomeShown) {
                Toast.makeText(this, getResources().getString(R.string.lotto_type_string) + ": " +
                        LotteryConfig.maxNumber + " " + getResources().getString(R.string.lotto_type_descript1) + " " +
                        LotteryConfig.ballCount + " " + getResources().getString(R.string.lotto_type_descript2) +
                        "\n" + getResources().getString(R.string.notify_welcome), Toast.LENGTH_LONG).show();
                welcomeShown = true;
            } // if

            // refresh canvas
            if (uiHandler != null) {
                // The first redraw runs 30 ms after the start; after that refreshTask reschedules
                // itself.
                uiHandler.postDelayed(refreshTask, 30);
            } // if
        } // if
    } // startGame()

    /**
     * Setting balls to null is what lets the next startGame build a new game. The loop expects
     * every slot to hold a ball.
     */
    private synchronized void stopGame() {
        uiHandler.removeCallbacks(refreshTask);
        if (balls != null) {
            for (int i = 0; i < LotteryConfig.ballCount; i++) {
                balls[i].stop();
            }
            balls = null;
        } // if balls !=null

        if (luckyNumbers != null) {
            luckyNumbers = null;
        } // if

        if (soundPool != null) {
            // Each soundIds entry is passed to stop before the pool is released; soundPool is then
            // nulled so loadSounds creates a new pool.
            for (int i = 0; i < LotteryConfig.ballCount; ++i) {
                soundPool.stop(soundIds[i]);
            }
            if (soundPool != null) {
                // close the sound pool
                soundPool.release();
                soundPool = null;
            }
        } // if
    } // stopGame()

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The saved settings are loaded before the view reads them.
        new tasks.StartupTask(this).execute();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Initiate custom view
        customView = findViewById(R.id.myCustomView);
        statusText = "";

        // Message arguments: arg1 is the number shown and arg2 is the ball index.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    int num = msg.arg1;
                    int ballIndex = msg.arg2;

                    if (getSoundPool(MainActivity.this) != null) {
                        // The modulo cycles through the loaded sounds; with 6 slots, a soundIndex
                        // of 7 plays slot 1.
                        getSoundPool(MainActivity.this).play(soundIds[soundIndex % soundIds.length], 1, 1, 0, 0, 1);
                        ++soundIndex;
                    }

                    String headLabel = getResources().getString(R.string.number);
                    String des = getResources().getString(R.string.represent);
                    // The ball index picks a message resource, wrapping with modulo if there are
                    // more balls than messages.
                    String line = headLabel + "  " + num + " " + des + " " + getResources().getString(MyCustomView.messageIds[ballIndex % MyCustomView.messageIds.length]);

                    TextSizeUtil.showMessage(findViewById(R.id.myCustomView), line);

                    // sort the drawn numbers
                    Arrays.sort(luckyNumbers, new Comparator<Integer>() {
                        public int compare(Integer a, Integer b) {
                            // Any pair that includes a null or a 0 compares as 1; otherwise the
                            // difference orders the numbers ascending, so 7 and 3 give 4 and 3
                            // sorts ahead of 7.
                            if (a == null || b == null || a == 0 || b == 0) return 1;
                            return a - b;
                        }
                    }); // Arrays.sort

                    String status = Arrays.toString(luckyNumbers);

                    TextView tvStatus = findViewById(R.id.tv_status);
                    if (tvStatus != null)
                        tvStatus.setText(status);

                } // if (msg.what==1)
            } // handleMessage
        }; // handler
    } // end onCreate()

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The flag is set before stopGame and finish, so the onStop that follows keeps it for
            // onStart.
            case R.id.menu_setting: {
                openingSettings = true;
                stopGame();
                startActivity(new Intent(this, SettingActivity.class));
                this.finish();
            }
            break;

            case R.id.menu_reset: {
                // stopGame nulls balls, which lets startGame pass its guard and start a fresh
                // game.
                stopGame();
                startGame();
            }
            break;

            case R.id.menu_exit: {
                this.finish();
            }
            break;

            case R.id.menu_about: {
                (new TextSizeUtil()).showAbout(this);
            }
            break;
        }
        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    } // menu selection

    public void onPause() {
        super.onPause();
        Log.d("lucky_number", "onPause");
    }

    public void onResume() {
        super.onResume();
        startGame();

        if (customView != null) {
            customView.requestLayout();
            customView.invalidate();
        }
    } // onResume

    public void onStart() {
        super.onStart();
        // Clears the flag after loading, so settings reload once per visit to the settings screen.
        if (openingSettings) {
            SettingActivity.loadSettings(this);
            openingSettings = false;
        } // if
    } // onStart

    public void onStop() {
        super.onStop();
        stopGame();
        if (customView != null) {
            // The isRecycled check keeps a bitmap from being recycled twice.
            if (!customView.background.isRecycled())
                customView.background.recycle();
            customView.background = null;
        }
        // call garbage collector
        System.gc();
        // Leaving the screen for anything other than settings ends the activity.
        if (!(openingSettings)) this.finish();
    }

    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only the finger lift counts as a tap; down and move events are consumed without a hit
        // test.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            checkBallHit(x, y);
        } // if
        // consume the event
        return true;
    } // end onTouchEvent
}
