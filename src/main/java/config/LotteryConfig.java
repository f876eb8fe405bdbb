/*
 * Static fields hold one copy shared by every class that reads them; Ball reads the range and ball
 * count at each draw.
 */
package config;

/**
 * The settings of the current game, shared by the play and settings screens. The starting values
 * are the defaults that SettingActivity.loadSettings reads: type 539, 5 balls from 1 to 39, and
 * background 0.
 */
public class LotteryConfig {
    public static int bgType = 0;
    public static int numberType = 539;
    public static int ballCount = 5;
    public static int minNumber = 1;
    public static int maxNumber = 39;
}
