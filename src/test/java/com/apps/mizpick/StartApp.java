/*
 * Starts the app as a first start would, and logs in first if the user and password system
 * properties are given. It prints the current screen class, any message box and the visible texts
 * of that screen, then draws the whole window into a PNG file. The native graphics mode makes
 * drawing produce real pixels, and the qualifiers fix the screen size.
 */
package com.apps.mizpick;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.apps.mizpick.a.AppState;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the backend stand-in on loopback, MainActivity under Robolectric, the push token
 * delivered and the permissions allowed; prints the texts of the screen that shows and saves target/screen.png.
 * With -Duser=ID -Dpassword=PWD it logs in with them first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        firstStart();
        if (System.getProperty("user") != null) {
            login(System.getProperty("user"), System.getProperty("password", ""));
        }
        String message = message();
        System.out.println("=== " + AppState.currentScreen.getClass().getSimpleName() + (message == null ? "" : " / message: " + message));
        print(AppState.currentScreen.view);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size, and createBitmap throws if either side is
        // zero. The target directory must already exist, because FileOutputStream creates no
        // directories.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved target/screen.png");
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with its
     * children. An empty EditText prints its hint in brackets, so an empty field with the hint ID
     * prints [ID]. Other empty texts print nothing.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
