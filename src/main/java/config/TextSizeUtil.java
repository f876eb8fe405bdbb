/*
 * Static helpers give a text size in proportion to a width and show a short toast from any view's
 * context. showAbout is an instance method, so it needs an object and an Activity to host its
 * one-button dialog.
 */
package config;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.jalnero.R;

/**
 * Text size for the numbers and the range line, and the messages shown to the user.
 */
public class TextSizeUtil {
    /**
     * A ball's radius is width/9, so a three-digit number in bold fits inside it at width/12.
     */
    public static float textSizeFor(int width) {
        // For a width of 360 px this gives 30 px.
        return width / 12f;
    }

    public static void showMessage(View view, String message) {
        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showAbout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
