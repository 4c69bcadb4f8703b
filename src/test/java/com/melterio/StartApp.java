package com.melterio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cloudboxshare.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.standin.FileServer;
import com.melterio.testsupport.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`, left out of the test run): the app
 * started as Android starts it, signing in to the stand-in through its screens up to the file
 * browser, printing what each screen shows and saving a picture of it under target/start/.
 * Given -Dstart.address, -Dstart.user and -Dstart.password it signs in there, else it starts a
 * stand-in itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Numbers the pictures in the order they are taken, so sorting them by name gives the sign-in
     * order.
     */
    private int mScreens;

    @Test
    public void start() throws Exception {
        // Without start.address a server is started here, and its user and password are used in
        // place of any that were given.
        String address = System.getProperty("start.address");
        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        FileServer server = null;
        if (address == null) {
            // Port 0 takes any free port. The server's files live in a new temporary directory.
            server = FileServer.start(0, Files.createTempDirectory("stand-in").toFile());
            address = server.address();
            user = server.userName();
            password = server.password();
        }
        try {
            ActivityController<LoginActivity> login = SignedIn.start(SignedIn.launcherIntent());
            Activity activity = login.get();
            SignedIn.waitFor("the server address screen", () -> activity.findViewById(R.id.loginServerAddress) != null);
            screen("server-address", activity, null);
            SignedIn.enterServerAddress(activity, address);
            screen("certificate", activity, SignedIn.certificatePrompt(activity).getDialog());
            SignedIn.acceptCertificate(activity);
            screen("sign-in", activity, null);
            SignedIn.enterUserAndPassword(activity, user, password);
            SignedIn.waitFor("the welcome screen", () -> activity.findViewById(R.id.loginWelcomeName) != null);
            screen("welcome", activity, null);
            screen("file-browser", SignedIn.toFileBrowser(login).get(), null);
        } finally {
            // Only a server started here is stopped.
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Prints the texts on screen and saves a picture of the activity, with the dialog on top if one shows. */
    private void screen(String name, Activity activity, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        ArrayList<String> texts = SignedIn.texts(decor, new ArrayList<String>());
        // The decor must already be laid out; with a width or height of 0, createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog's texts are printed after the activity's.
            SignedIn.texts(dialogView, texts);
            // A half-transparent black is drawn over the activity behind the dialog, which is then
            // drawn centred.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The name is "01-server-address.png" and so on, under target/start.
        File file = new File("target/start", String.format("%02d-%s.png", ++mScreens, name));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument makes no difference.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " (" + file + "): " + String.join(" | ", texts));
    }
}
