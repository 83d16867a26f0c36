/*
 * Stand-in for the Android host, which is not rebuilt: it starts the app as Android starts it,
 * under Robolectric. The server stand-in (BlueBoxServer) runs on the loopback port of the
 * app's server setting, the manifest's launcher activity is started in the manifest's
 * application, the screen is saved as a PNG (native graphics draw real pixels) and the texts on
 * screen are printed. Run: mvn -B -q test-compile exec:exec@start
 */
package uk.co.elririx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class AppHost {
    public static void main(String[] args) throws Exception {
        BlueBoxServer server = BlueBoxServer.start(System.getProperty("smarttorque.server"), new File("stubs/host/welders.json"));
        System.setProperty("apphost.screen", args.length > 0 ? args[0] : "screen.png");
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {
        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("apphost.screen"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.printf("%s started in %s; screen saved to %s%n", launcher.getSimpleName(), app.getClass().getSimpleName(), file);
            printTexts(screen);
        }

        private static void printTexts(View view) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
