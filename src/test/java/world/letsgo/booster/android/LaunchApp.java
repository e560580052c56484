/*
 * Plays the device for the app inside one Robolectric test. main starts the input reader and runs
 * this class through JUnit; run() restores saved app data, applies qualifiers, pauses the
 * Choreographer, calls commands and saves the data again. The back stack is a list of
 * ActivityControllers whose last entry is the visible screen. launch pushes onto it, and settle,
 * which advances the main looper in 50 ms steps, calls followActivities to turn the app's starts,
 * results and finishes into stack changes. Commands find views through root, find and need, and
 * show prints the visible tree after each command.
 */
package world.letsgo.booster.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import world.letsgo.booster.android.proxy.ProxyService;

/**
 * Starts the app as a user does, under Robolectric, and plays the Android system's part: it starts
 * the manifest's launcher activity, follows startActivity / startActivityForResult / finish /
 * setResult, lets bindService reach the real ProxyService, grants the VPN permission prompt, gives
 * the device a download provider with mounted external storage, a browser and a mail app, and
 * reads commands from standard input, printing the screen after each:
 *   tap <view id name or text> [n-th]     type <view id name or hint> <text>     back     wait <ms>
 *   show     shot <png file>     start <activity class> [data uri]     quit
 * The app's data (preferences, databases, files) is kept between runs in target/app-data (or
 * -Dapp.data=<dir>), as a device keeps it; delete that directory for a first start. The backend
 * stand-in keeps its data in target/server-data (or -Dbackend.data=<file>). -Ddevice.qualifiers=<qualifiers>
 * sets the device's region and language (e.g. de-rDE).
 * Run it with: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchApp {
    /**
     * VpnService.prepare is made to return an intent with this action; followActivities treats a
     * start with it as the permission prompt and answers it.
     */
    private static final String VPN_PROMPT = "android.net.vpn.PREPARE";

    private final PrintStream out = System.out;
    /**
     * Oldest first: the last controller is the screen on top, and an empty list means the app has
     * finished.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** A started screen's result goes back to the screen that asked for it, under its request code. */
    private record Request(ActivityController<? extends Activity> requester, int code) {}
    /**
     * Keyed by the started screen's controller; the entry is removed when that screen finishes.
     */
    private final Map<ActivityController<? extends Activity>, Request> pendingResults = new HashMap<>();
    private Application app;
    private CharSequence lastToast;

    public static void main(String[] args) {
        // input() keeps its queue in the system properties, so the later call inside the sandbox
        // finds this queue instead of starting a second reader on System.in.
        input(); // read standard input from the start, before the sandbox starts
        // The exit code is 0 only when the test passed; each failure's stack trace goes to
        // standard error first.
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The device's storage: restore the app's data before the application is created.
        Path saved = Paths.get(System.getProperty("app.data")); // the pom passes it, and backend.data, on
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("world.prima.vpn.android.pro-dataDir");
        // copy returns at once when saved is not a directory yet, so a first start begins with
        // empty storage.
        copy(saved, data);
        // The device's region and language (Robolectric qualifiers, e.g. de-rDE), set before the app starts.
        String qualifiers = System.getProperty("device.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        // Robolectric's Choreographer would advance the app's clock to each frame while a screen is set
        // up; paused, the clock moves only as the driver lets time pass (settle), as on a device.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        try {
            commands();
        } finally {
            // The finally saves the data even when a command throws; settle(100) first lets
            // pending main-looper work run before the copy.
            settle(100);
            // copy only adds and overwrites, so a file the app deleted in this run stays in saved.
            copy(data, saved);
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so createDirectories always
            // precedes the copies into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void commands() throws Exception {
        // bindService under Robolectric creates no service: create the real one and hand its binder on.
        Intent bind = new Intent(app, ProxyService.class).setAction("start");
        // The service gets onCreate and onBind once and lives for the whole session; every
        // bindService to that component receives this one binder.
        IBinder binder = Robolectric.buildService(ProxyService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), binder);
        // The VPN permission is asked once; the user grants it (see answer()).
        ShadowVpnService.setPrepareResult(new Intent(VPN_PROMPT));
        // A device's download provider and mounted external storage, for the app's update download.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(downloads);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A browser and a mail app, outside apps that the driver reports as opened (followActivities).
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        // Each outside app gets an activity named Main with its filter, so resolveActivity finds
        // it and isOurs reports the intent as not the app's.
        Map.of("com.android.browser", web, "com.android.email", mail).forEach((pkg, filter) -> {
            ComponentName c = new ComponentName(pkg, "Main");
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, filter);
        });

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // found.get(0) throws if the manifest has no launcher activity.
        main.setClassName(app, found.get(0).activityInfo.name);
        launch(main);
        show(); // the first screen as it appears
        // A second of app time lets the startup work posted by the first screen run before the
        // second show.
        settle(1000);
        show();

        // Only quit ends the loop, and the reader queues quit when standard input closes.
        for (BlockingQueue<String> in = input(); ; ) {
            String line = in.take().trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            // The line is split into at most three words; tap and type re-read the rest of the
            // line themselves, since their names may contain spaces.
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "show": break;
                    case "wait": settle(Long.parseLong(w[1])); break;
                    // substring(4) drops the word tap; for example, "tap Card number 2" asks need
                    // for "Card number 2".
                    case "tap": tap(line.substring(4).trim()); settle(1000); break;
                    case "type": {
                        // a field named by id or hint; a hint with spaces is quoted: type "Card number" 4242...
                        String rest = line.substring(4).trim();
                        // Unquoted, the first word names the field and the rest is the text; for
                        // example, "type email a b" sets the text "a b", and with no text the
                        // field is set empty.
                        String[] t = rest.startsWith("\"") ? rest.substring(1).split("\"\\s*", 2) : rest.split("\\s+", 2);
                        type(t[0], t.length > 1 ? t[1] : "");
                        settle(200);
                        break;
                    }
                    case "back": back(); settle(1000); break;
                    case "shot": shot(w[1]); continue;
                    case "start": start(w[1], w.length > 2 ? w[2] : null); settle(1000); break;
                    default: out.println("unknown command: " + w[0]); continue;
                }
            } catch (Exception e) {
                // A failing command is reported and the session goes on; the screen is still shown
                // below.
                out.println("error: " + e);
            }
            show();
        }
    }

    /** The typed lines, read by one thread and shared through the system properties (a JDK type,
     *  the same in and out of the sandbox); the end of input reads as quit. */
    @SuppressWarnings("unchecked")
    private static synchronized BlockingQueue<String> input() {
        Object q = System.getProperties().get("launchapp.input");
        if (q != null) return (BlockingQueue<String>) q;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            // quit follows the last line or a read error, so commands returns and run's finally
            // still saves the data.
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.getProperties().put("launchapp.input", lines);
        return lines;
    }

    private Bitmap frame;

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        // Class.forName throws for an unknown class, and getActivityInfo throws
        // NameNotFoundException for an activity missing from the manifest.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Single-top comes from either the manifest's launchMode or the intent's flag.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Pops and destroys the screens above the nearest instance of cls; if no instance is
            // on the stack, break leaves the stack untouched. Example: with A, B, C and CLEAR_TOP
            // to A, C is popped, then B.
            for (int i = stack.size() - 1; i >= 0 && !cls.isInstance(top()); i--) {
                if (stack.stream().noneMatch(c -> cls.isInstance(c.get()))) break;
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        // A single-top match reuses the top screen with pause, onNewIntent and resume, and creates
        // no new instance.
        if (singleTop && cls.isInstance(top())) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            c.pause().newIntent(intent).resume();
            return;
        }
        // The screen underneath is paused and stopped but not destroyed, so a later finish above
        // it can restart it.
        if (top() != null) stack.get(stack.size() - 1).pause().stop();
        // setup() runs create, start, postCreate, resume and visible.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper and the app's background work for about ms of the app's time, drawing
     *  the screen each step as a device's frames would (view animations such as the drawer's
     *  slide advance only when drawn). */
    private void settle(long ms) throws Exception {
        // Example: ms = 1000 gives 21 steps (t = 0 to 1000), which is 1050 ms of looper time; ms =
        // 0 still runs one step.
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            View root = top() == null ? null : top().getWindow().getDecorView();
            // A window not yet laid out has width 0 and is skipped.
            if (root != null && root.getWidth() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }
    }

    /** The system's part: started activities, results, finished activities. */
    private void followActivities() throws Exception {
        // Robolectric lists every start in one shared place, newest last. A start comes from the screen
        // on top when it is made; those that a started screen makes as it opens are taken next round.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> from = stack.get(stack.size() - 1);
            ShadowActivity shadow = shadowOf(from.get());
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            // Starts are drained newest first and each is inserted at index 0, so the list ends up
            // oldest first and starts are handled in the order the app made them.
            for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
                shadowOf(app).getNextStartedActivity(); // the same start, also listed there
                starts.add(0, r);
            }
            if (starts.isEmpty()) break;
            for (ShadowActivity.IntentForResult r : starts) {
                if (VPN_PROMPT.equals(r.intent.getAction())) {
                    out.println("system: VPN permission granted");
                    // From now on prepare returns null, so the permission counts as granted and
                    // the prompt is not started again.
                    ShadowVpnService.setPrepareResult(null);
                    // The asking screen gets RESULT_OK, as if the user had accepted.
                    shadow.receiveResult(r.intent, Activity.RESULT_OK, null);
                } else if (isOurs(r.intent)) {
                    launch(r.intent);
                    // only a start with a request code gets a result
                    if (r.requestCode >= 0) pendingResults.put(stack.get(stack.size() - 1), new Request(from, r.requestCode));
                } else {
                    out.println("system: opens " + r.intent);
                    // An outside app answers a start-for-result with RESULT_CANCELED at once, so
                    // the app is not left waiting.
                    if (r.requestCode >= 0) shadow.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
                }
            }
        }
        // Walks from the top down, so removing index i does not shift the entries still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Request req = pendingResults.remove(c);
            // A result is delivered only while the requester is still on the stack.
            if (req != null && stack.contains(req.requester())) {
                ShadowActivity target = shadowOf(c.get());
                // The finished screen's result code and data are read from its shadow, as its
                // setResult left them.
                shadowOf(req.requester().get()).callOnActivityResult(req.code(), target.getResultCode(), target.getResultIntent());
            }
            c.pause().stop().destroy();
            // The screen below restarts and resumes only when the top screen finished; a finish
            // underneath leaves the top alone.
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    private boolean isOurs(Intent intent) {
        if (intent.getComponent() == null) {
            // An implicit intent is resolved as the system would resolve it; a match in the app's
            // own package gets its class set so launch can load it.
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) return false;
            intent.setClassName(app, ri.activityInfo.name);
        }
        return app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    private void start(String cls, String data) throws Exception {
        // cls must be the full class name, since setClassName takes it as given.
        Intent intent = new Intent().setClassName(app, cls);
        // With a data URI the intent also gets ACTION_VIEW, the form in which a link opened from
        // elsewhere arrives.
        if (data != null) intent.setData(Uri.parse(data)).setAction(Intent.ACTION_VIEW);
        launch(intent);
    }

    /** The open dialog on the top screen's window; a dialog of a screen underneath waits for it. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walked from the newest dialog, so the most recently shown match wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context owner = d.getContext(); // the dialog's activity, unwrapped
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // A dialog whose context unwraps to no activity, such as the application context, also
            // counts as on top.
            if (d.isShowing() && (owner == top() || !(owner instanceof Activity))) return d;
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        // Commands act on an open dialog first and otherwise on the top screen's window.
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Collects the visible views named by id, by text or, for a text field, by hint, in screen order. */
    private void find(View v, String what, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        CharSequence hint = v instanceof EditText ? ((EditText) v).getHint() : null;
        // Ids match their resource entry name exactly, while text and hints ignore case. A text
        // field matches by id or hint, never by its current text, so typing does not change how it
        // is found.
        if ((v.getId() != View.NO_ID && what.equals(idName(v)))
                || (v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString()) && !(v instanceof EditText))
                || (hint != null && what.equalsIgnoreCase(hint.toString()))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), what, found);
        }
    }

    /** The view named by what; "name n" is the n-th of several views of that name. */
    private View need(String what) {
        List<View> found = new ArrayList<>();
        find(root(), what, found);
        int n = 1;
        // Example: "OK 2" first finds nothing named "OK 2", then collects the views named "OK" and
        // returns the second; a view literally named "OK 2" wins.
        Matcher nth = Pattern.compile("(.+)\\s+(\\d+)").matcher(what);
        if (found.isEmpty() && nth.matches()) {
            find(root(), nth.group(1), found);
            n = Integer.parseInt(nth.group(2));
        }
        // n counts from 1; 0, or a number above the count of matches, throws, and the command loop
        // prints the error.
        if (found.size() < n || n < 1) throw new IllegalArgumentException("no view \"" + what + "\" on the screen");
        return found.get(n - 1);
    }

    private void tap(String what) {
        View v = need(what);
        // A tap lands on the view or, when it is not clickable itself, on the first clickable parent.
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // performClick calls the click listener directly; no touch events are sent, so touch
        // listeners do not run.
        v.performClick();
    }

    /**
     * The cast throws if the named view is not an EditText; setText fires the field's TextWatchers
     * as typing would.
     */
    private void type(String what, String text) {
        ((EditText) need(what)).setText(text);
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else top().onBackPressed();
    }

    private void shot(String png) throws Exception {
        View root = top().getWindow().getDecorView();
        // Throws if the window is not yet laid out, since createBitmap rejects a width of 0; the
        // dialog is drawn at the bitmap's origin, not at its window position.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        Dialog d = dialog();
        if (d != null) d.getWindow().getDecorView().draw(new Canvas(bmp));
        try (FileOutputStream f = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("screenshot " + png + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private void show() {
        Activity a = top();
        if (a == null) {
            out.println("=== no screen: the app has finished");
            return;
        }
        out.println("=== " + a.getClass().getSimpleName());
        dump(a.getWindow().getDecorView(), 0);
        Dialog d = dialog();
        if (d != null) {
            out.println("=== dialog");
            dump(d.getWindow().getDecorView(), 0);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Compared by reference: the same toast prints once, while a new toast with equal text
        // prints again.
        if (toast != null && toast != lastToast) out.println("=== toast \"" + toast + "\"");
        lastToast = toast;
    }

    private String idName(View v) {
        try {
            // getResourceEntryName throws for an id with no resource, and the null returned then
            // leaves the view unnamed.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        String id = v.getId() == View.NO_ID ? null : idName(v);
        if (id != null) sb.append(" #").append(id);
        if (v instanceof EditText && ((EditText) v).getHint() != null) sb.append(" hint=\"").append(((EditText) v).getHint()).append('"');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
        // Layout-only containers without an id are left out to keep the screen short.
        boolean plain = id == null && v instanceof ViewGroup && !(v instanceof TextView);
        if (!plain) out.println(sb);
        if (v instanceof ViewGroup) {
            // Children of an unprinted container keep its depth, so indentation follows printed
            // views only.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), plain ? depth : depth + 1);
        }
    }
}
