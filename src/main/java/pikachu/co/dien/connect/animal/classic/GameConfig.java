package pikachu.co.dien.connect.animal.classic;

public class GameConfig {
    /** The gift button and its rewarded ads. */
    public static boolean rewardsEnabled = true;

    /** A short code of the mode for log events: the first letters of its words, e.g. "VEM" for VERY_EASY_MODE. */
    public static String modeCode(String mode) {
        return mode.replaceAll("([A-Z])[A-Z]*_?", "$1");
    }
}
