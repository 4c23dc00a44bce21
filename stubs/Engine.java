/*
 * Stand-in for the app's native engine (not here, not rebuilt). Run by the README's start command
 * (it is no test), it takes the app's NativeActivity as the manifest launches it, starts the
 * content server stand-in on stubs/content, and plays a script of the engine's calls, a line each:
 *   CLASS.METHOD ARGUMENT           calls com.welrovo.artemis.CLASS.METHOD(activity, ARGUMENT)
 *                                   (a method that takes only a context gets the activity alone)
 *   wait CLASS.METHOD VALUE         calls it again while it returns VALUE, a few seconds at most
 *   tap positive|neutral|negative   taps that button of the dialog showing
 * "{server}" stands for the content server's URL; "#" starts a comment line.
 * Settings (-D): script (stubs/example.script), server.port (0: a free one), device.id.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class Engine {
    private NativeActivity activity;
    private Toast toast;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        try (ContentServer server = new ContentServer(Paths.get("stubs/content"),
                Integer.getInteger("server.port", 0))) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "stubs/example.script")))) {
                line = line.replace("{server}", server.url()).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] words = line.split(" ", 3);
                if (words[0].equals("tap")) {
                    int button = words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : words[1].equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE;
                    System.out.println("tap " + words[1]);
                    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                } else if (words[0].equals("wait")) {
                    String value = words.length > 2 ? words[2] : "";
                    System.out.println("wait " + words[1] + " while " + value + " -> " + await(() -> call(words[1], ""), value));
                } else {
                    String arg = line.substring(words[0].length()).trim();
                    System.out.println(words[0] + "(" + arg + ") -> " + call(words[0], arg));
                }
                idle();
            }
        }
    }

    /** Calls again, letting the main looper run between tries, while the call gives value; 10 s at most. */
    public static String await(Callable<String> call, String value) throws Exception {
        String result = call.call();
        for (long end = System.currentTimeMillis() + 10000; result.equals(value) && System.currentTimeMillis() < end; result = call.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    /** Calls a public static entry point by name, as the engine does, and gives what it returned. */
    private String call(String name, String arg) throws Exception {
        int dot = name.lastIndexOf('.');
        for (Method m : Class.forName("com.welrovo.artemis." + name.substring(0, dot)).getMethods()) {
            if (!m.getName().equals(name.substring(dot + 1))) continue;
            try {
                return String.valueOf(m.getParameterCount() == 1 ? m.invoke(null, activity) : m.invoke(null, activity, arg));
            } catch (InvocationTargetException e) {
                return "threw " + e.getCause();
            }
        }
        return "no such entry point";
    }

    /** Lets the main looper run posted work, and shows a toast or dialog that it brought up. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("  dialog: " + shown.getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + " | " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText()
                    + " | " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
