package pikachu.co.dien.connect.animal.classic;

import android.text.TextUtils;

import com.onet.pikachu.classic.puzzle.R;

import info.hoang8f.widget.FButton;

public class GameUtils {
    /** The level's time in seconds: the mode's base, 10 s shorter each level, never below 120 s. */
    public static int levelTime(int level, String mode) {
        int base;
        switch (mode) {
            case "MEDIUM_MODE":
                base = 480;
                break;
            case "EASY_MODE":
                base = 360;
                break;
            case "VERY_EASY_MODE":
                base = 300;
                break;
            default:
                base = 600;
                break;
        }
        return Math.max(120, base - (level - 1) * 10);
    }

    /** Gives an FButton the game's look, and the text when it is not empty. */
    public static void styleButton(FButton button, String text) {
        float density = button.getResources().getDisplayMetrics().density;
        button.setButtonColor(button.getResources().getColor(R.color.button));
        button.setShadowColor(button.getResources().getColor(R.color.button_shadow));
        button.setShadowEnabled(true);
        button.setShadowHeight((int) (4 * density));
        button.setCornerRadius((int) (6 * density));
        button.setTextColor(0xFFFFFFFF);
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }
    }
}
