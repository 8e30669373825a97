package pikachu.co.dien.connect.animal.classic;

import android.util.Log;

/** Stands in for the crash reporting service: reports go to the log. */
public class ErrorReporter {
    public static void report(Exception e) {
        Log.e("pkgame", "reported", e);
    }
}
