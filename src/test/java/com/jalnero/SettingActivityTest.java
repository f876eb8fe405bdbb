/*
 * Robolectric tests of the settings screen and of how its choices reach LotteryConfig and the play
 * screen. Each test opens SettingActivity, finds the preference fragment in settings_container and
 * changes values the way the preference dialogs would, asking the change listener first. The
 * MainActivityTest instance lends its reset and cleanup steps and its drawing checks, so both test
 * classes start from the same static state.
 */
package com.jalnero;

import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import config.LotteryConfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    private final MainActivityTest game = new MainActivityTest();
    private ActivityController<SettingActivity> controller;

    @Before
    public void resetGame() {
        game.resetGame();
    }

    @After
    public void stopBalls() {
        game.stopBalls();
    }

    private PreferenceFragmentCompat open() {
        // Kept in a field so that fragment, backToGame and the lifecycle steps in the tests act on
        // the same activity.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return fragment();
    }

    private PreferenceFragmentCompat fragment() {
        // Looked up again on every call instead of cached, which resetRestoresDefaults relies on
        // after its reset click.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    /** As the list's dialog does. */
    private static void choose(PreferenceFragmentCompat fragment, String key, String value) {
        ListPreference list = fragment.findPreference(key);
        // A value the listener refuses is never stored, which is how rejected input leaves
        // LotteryConfig unchanged.
        if (list.callChangeListener(value)) list.setValue(value);
    }

    /** As the text's dialog does. */
    private static void enter(PreferenceFragmentCompat fragment, String key, String text) {
        EditTextPreference edit = fragment.findPreference(key);
        if (edit.callChangeListener(text)) edit.setText(text);
    }

    /** Leaves by Back and starts the play screen that it asks for. */
    private MainActivity backToGame() {
        controller.get().onBackPressed();
        // Back must start MainActivity and finish the settings screen; the returned activity is
        // built from that same intent.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void settingsMenuOpensSettingsWithSummaries() {
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        PreferenceFragmentCompat fragment = open();
        // The summaries show the defaults: type 539 reads 5/39 and background 0 reads Background 1
        // (blue).
        assertEquals("5/39", fragment.findPreference("key_number_type").getSummary().toString());
        assertEquals("Background 1 (blue)", fragment.findPreference("key_bg_type").getSummary().toString());
        assertEquals("5", fragment.findPreference("key_ball_number").getSummary().toString());
        assertEquals("39", fragment.findPreference("key_number_max").getSummary().toString());
    }

    @Test
    public void chosenBackgroundIsDrawnBackOnPlayScreen() {
        PreferenceFragmentCompat fragment = open();
        choose(fragment, "key_bg_type", "2");
        // Choosing list value 2 sets bgType at once, before the screen is left, and the play
        // screen then shows bg3.
        assertEquals(2, LotteryConfig.bgType);
        assertEquals("Background 3 (purple)", fragment.findPreference("key_bg_type").getSummary().toString());

        backToGame();
        assertTrue(MainActivityTest.showsBackground(R.drawable.bg3));
    }

    @Test
    public void lotteryTypeSetsRangeAndIsKeptOnReopen() {
        PreferenceFragmentCompat fragment = open();
        choose(fragment, "key_number_type", "0");
        // Custom type 0 starts with 10 balls up to 999 and unlocks the ball count field; a fixed
        // type such as 496 locks count, min and max.
        assertEquals(10, LotteryConfig.ballCount);
        assertEquals(999, LotteryConfig.maxNumber);
        assertTrue(fragment.findPreference("key_ball_number").isEnabled());

        choose(fragment, "key_number_type", "496");
        assertEquals(6, LotteryConfig.ballCount);
        assertEquals(1, LotteryConfig.minNumber);
        assertEquals(49, LotteryConfig.maxNumber);
        assertFalse(fragment.findPreference("key_ball_number").isEnabled());
        assertFalse(fragment.findPreference("key_number_min").isEnabled());
        assertFalse(fragment.findPreference("key_number_max").isEnabled());
        // A stop and restart keeps the chosen value; destroying and reopening reads it back from
        // saved preferences, with LotteryConfig still at 6 balls up to 49.
        controller.pause().stop().restart().resume();
        assertEquals("496", ((ListPreference) fragment.findPreference("key_number_type")).getValue());
        assertEquals(49, LotteryConfig.maxNumber);
        controller.pause().stop().destroy();

        fragment = open();
        assertEquals("496", ((ListPreference) fragment.findPreference("key_number_type")).getValue());
        assertEquals(6, LotteryConfig.ballCount);
        assertEquals(49, LotteryConfig.maxNumber);
    }

    @Test
    public void customFieldsTakeValidValuesOnly() {
        PreferenceFragmentCompat fragment = open();
        choose(fragment, "key_number_type", "0");

        enter(fragment, "key_ball_number", "7");
        enter(fragment, "key_number_min", "5");
        enter(fragment, "key_number_max", "60");
        assertEquals(7, LotteryConfig.ballCount);
        assertEquals(5, LotteryConfig.minNumber);
        assertEquals(60, LotteryConfig.maxNumber);
        assertEquals("7", fragment.findPreference("key_ball_number").getSummary().toString());

        // Counts 0 and 11 and the text seven are refused, as are a min of 60 equal to the max, a
        // max of 5 equal to the min, and a max of 1000, so the earlier 7, 5 and 60 stay.
        for (String count : new String[]{"0", "11", "seven"}) enter(fragment, "key_ball_number", count);
        enter(fragment, "key_number_min", "60");
        enter(fragment, "key_number_max", "5");
        enter(fragment, "key_number_max", "1000");
        assertEquals(7, LotteryConfig.ballCount);
        assertEquals(5, LotteryConfig.minNumber);
        assertEquals(60, LotteryConfig.maxNumber);
    }

    @Test
    public void resetRestoresDefaults() {
        PreferenceFragmentCompat fragment = open();
        choose(fragment, "key_number_type", "496");
        choose(fragment, "key_bg_type", "3");

        // The main looper is idled after the click so any posted work finishes before the checks;
        // the reset box itself ends up unchecked.
        fragment.findPreference("reset").performClick();
        shadowOf(getMainLooper()).idle();
        fragment = fragment();
        assertEquals(5, LotteryConfig.ballCount);
        assertEquals(39, LotteryConfig.maxNumber);
        assertEquals(0, LotteryConfig.bgType);
        assertEquals("539", ((ListPreference) fragment.findPreference("key_number_type")).getValue());
        assertFalse(((CheckBoxPreference) fragment.findPreference("reset")).isChecked());
    }

    @Test
    public void backAndUpReturnToPlayScreenWithNewSettings() {
        choose(open(), "key_number_type", "496");
        // The new type is already in LotteryConfig when the play screen is rebuilt, so it has 6
        // balls and the 1~49 line.
        backToGame();
        assertEquals(6, MainActivity.balls.length);
        assertTrue(MainActivityTest.drawnTexts().contains("1~49/6 ball."));

        open();
        // android.R.id.home is the action bar's Up button, which must also start MainActivity and
        // finish this screen.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
