/*
 * Plays the device around the app under Robolectric: each user action runs the app's code, then
 * settle keeps idling the main looper and calls follow until the screen has been quiet for a
 * while. follow starts any services and activities the app asked for, pops finished activities and
 * delivers their results to the activity that asked. Screens form a stack whose top is the resumed
 * activity, and only the top window, the newest dialog or else that activity, takes taps, typing
 * and Back. describe and newMessages report what a user would see, and screenshot draws it to a
 * PNG file.
 */
package com.garleria.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BaseCardView;

import com.garleria.vpn.TestBackend;
import com.garleria.vpn.view.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

/**
 * The device around the app under Robolectric: it starts the backend stand-in, launches
 * activities as a launcher would, follows the activities and services the app starts, passes
 * results back, answers the VPN consent as granted, and gives a user's taps, typing and Back.
 */
public final class Host {

    /**
     * One started activity: its controller, the activity to receive its result (null when started
     * without asking for one) and the intent that started it, which is handed back with the
     * result.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used as a stack: push and peek work at the head, so the head is the resumed activity and
     * current() reads it.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * Notes on actions that did nothing in the app, plus toasts, until newMessages hands them out.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * How many of Robolectric's shown toasts have already been turned into messages, so each toast
     * is reported once.
     */
    private int toastsSeen;

    /** A phone, or a TV (television and leanback features), with these apps installed. */
    public Host(boolean tv, String... installedApps) {
        TestBackend.start();
        // Each named package is registered with an INTERNET permission and a gray icon, so lists
        // of installed apps have entries to show.
        for (String packageName : installedApps) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        }
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.GREEN));
        if (tv) {
            shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.television", true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        }
        // A null prepare result makes VpnService.prepare report the VPN consent as already
        // granted.
        ShadowVpnService.setPrepareResult(null);
        // Any bindService with this intent (the IOpenVPNAPIService action in the app's package) is
        // answered with the binder of a created ExternalOpenVPNService.
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        ExternalOpenVPNService openVpn = Robolectric.buildService(ExternalOpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalOpenVPNService.class), openVpn.onBind(bind));
    }

    public void launch(Class<? extends Activity> activity) {
        // Launched with no caller, so a result it sets is never delivered.
        start(new Intent(app, activity).setAction(Intent.ACTION_MAIN), null);
        settle();
    }

    public void launch() {
        launch(SplashActivity.class);
    }

    /** Shows a fragment alone in a plain activity of the device, as the tests' host does. */
    public <T extends Fragment> T show(T page) {
        // The fragment goes into android.R.id.content of a bare FragmentActivity; commitNow adds
        // it before settle runs.
        start(new Intent(app, FragmentActivity.class).setAction(Intent.ACTION_MAIN), null);
        ((FragmentActivity) current()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        settle();
        return page;
    }

    /** The system's BOOT_COMPLETED to the app's manifest receivers; what they start is followed. */
    public void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Receivers are resolved from the manifest, built through their no-argument constructor
        // and called directly with the boot intent.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            try {
                Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class)
                        .getDeclaredConstructor().newInstance().onReceive(app, boot);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    public Activity current() {
        // The top screen's activity, or null when no screen is open.
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    private void start(Intent intent, Activity caller) {
        if (!screens.isEmpty()) {
            // The covered activity is only paused here; it is stopped when it is closed or
            // finishes.
            screens.peek().controller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls;
        try {
            // The intent must name a component; an intent without one would fail at getComponent.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the new activity through create, start and resume and makes it visible
        // before it becomes the top screen.
        screens.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), caller, intent));
    }

    /** Closes every screen, newest first, as the system does when the app's task is removed. */
    public void close() {
        boolean top = true;
        while (!screens.isEmpty()) {
            // Screens other than the top were already paused by start, so only the top needs pause
            // before stop and destroy.
            ActivityController<? extends Activity> controller = screens.pop().controller;
            (top ? controller.pause() : controller).stop().destroy();
            top = false;
        }
    }

    /** Runs the app until its screen stops changing, like a user waiting. */
    public void settle() {
        String before = null;
        // Times are real milliseconds; the looper clock is moved by the same amounts.
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 15_000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // Advances the looper by the real time since the last pass, at least 1 ms, so delayed
            // posts run at about the pace they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            boolean changed = follow();
            String screen = describe();
            // A started activity, a finished one or any change in the described screen resets the
            // quiet timer.
            if (changed || !screen.equals(before)) {
                before = screen;
                quietSince = now;
            } else if (now - quietSince > 700) {
                return;
            }
            sleep(40);
        }
    }

    /** Runs the app until the condition holds, as a user waits for a result; fails after 15 s. */
    public void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        long last = System.currentTimeMillis();
        // Unlike settle, this stops on the condition and throws with the current screen once 15 s
        // have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on:\n" + describe());
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            follow();
            sleep(40);
        }
    }

    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each 40 ms of real sleep moves the looper clock 40 ms, then settle waits for a quiet
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            follow();
            sleep(40);
        }
        settle();
    }

    /** Starts what the app asked for: activities, services; finishes and results. */
    private boolean follow() {
        boolean changed = false;
        Intent service;
        // Every started service is run before any activity is followed.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
            changed = true;
        }
        ShadowActivity.IntentForResult next;
        // Only the top activity's requests are read; once a new screen is pushed, the loop goes on
        // with the new top's requests.
        while (!screens.isEmpty() && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            // A component in the app's package, or a class the test classpath can load, counts as
            // part of the app; anything else is only noted.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
                    || intent.getComponent() != null && isAppClass(intent.getComponent().getClassName())) {
                // Robolectric records a plain startActivity with request code -1, so only a
                // request for a result gets a caller; current() is read before the new screen is
                // pushed.
                start(intent, next.requestCode >= 0 ? current() : null);
            } else {
                messages.add("(opens outside the app: " + intent + ")");
            }
            changed = true;
        }
        // Several screens can finish in one pass, so this loops until the top is still running.
        while (!screens.isEmpty() && current().isFinishing()) {
            Screen done = screens.pop();
            Activity finished = done.controller.get();
            ShadowActivity shadow = shadowOf(finished);
            done.controller.pause().stop().destroy();
            // The result goes back only when the caller is the screen now on top.
            if (done.caller != null && !screens.isEmpty() && current() == done.caller) {
                shadowOf(done.caller).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (!screens.isEmpty()) {
                // The uncovered screen resumes, as after its cover finishes.
                screens.peek().controller.resume();
            }
            changed = true;
        }
        return changed;
    }

    private static boolean isAppClass(String name) {
        // Any class the test classpath can load counts, library classes too.
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void runService(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        // An intent without a component is resolved through the package manager, taking the first
        // matching service.
        if (name == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            name = found.isEmpty() ? null : found.get(0).serviceInfo.name;
        }
        if (name == null || !isAppClass(name)) {
            messages.add("(service outside the app: " + intent + ")");
            return;
        }
        try {
            Class<? extends android.app.Service> cls = Class.forName(name).asSubclass(android.app.Service.class);
            // Each start builds a new service instance and runs one start command with flags 0 and
            // start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog of a screen that another screen covers is hidden with it.
            Context owner = dialog.getContext();
            // Unwraps wrappers until an Activity or a plain Context is reached, to learn which
            // screen owns the dialog.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Dismissed dialogs drop out; a dialog with no activity owner is always counted, one
            // of an activity only while that activity is on top.
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == current())) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The views a user sees, top first: the newest dialog, then the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        // Walked backwards so the newest dialog comes first and the screen last.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /** Only the top window takes input: the newest dialog, else the screen. */
    private View find(String target) {
        List<View> roots = roots();
        // subList(0, 1) keeps only the top window; with no window the loop does nothing and the
        // method throws.
        for (View root : roots.subList(0, Math.min(1, roots.size()))) {
            int id = idOf(target);
            // An id name wins over text, but only if the view is shown.
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            // An exact match is tried over the whole window first, then a substring match.
            View byText = findText(root, target, true);
            if (byText == null) {
                byText = findText(root, target, false);
            }
            if (byText != null) {
                return byText;
            }
        }
        throw new IllegalArgumentException("Nothing on screen is '" + target + "'");
    }

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to the platform's ids, so "button1" finds the first button of an AlertDialog
        // when the app has no id of that name.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** A card of the TV rows: its title shows only while it has focus, so it is read anyway. */
    private static String cardTitle(View view) {
        if (!(view instanceof BaseCardView)) {
            return null;
        }
        String title = findAnyText(view);
        return title == null ? "" : title;
    }

    private static View findText(View view, String text, boolean exact) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // A card matches on its first text even while its title is not shown.
        String card = cardTitle(view);
        if (card != null && (exact ? card.equalsIgnoreCase(text) : card.toLowerCase().contains(text.toLowerCase()))) {
            return view;
        }
        // Flags and other pictures are found by the tag they carry, such as a country code.
        if (exact && view.getTag() != null && view.getTag().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // A field without an id is found by the hint it shows while empty.
            if (exact && shown.isEmpty() && view instanceof EditText && ((EditText) view).getHint() != null
                    && ((EditText) view).getHint().toString().equalsIgnoreCase(text)) {
                return view;
            }
            // Matching ignores case; the substring pass lowercases both sides.
            if (exact ? shown.equalsIgnoreCase(text) : shown.toLowerCase().contains(text.toLowerCase())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view with this id name or text, or the nearest clickable view holding it. */
    public void tap(String target) {
        View view = find(target);
        View clickable = view;
        // Walks up until a view with a click listener, or a clickable ancestor; the found view
        // being clickable with no listener does not stop the walk.
        while (clickable != null && !clickable.hasOnClickListeners() && !(clickable.isClickable() && clickable != view)) {
            // A row of a list (a dialog's choices, a ListView) is picked as a finger picks it.
            if (clickable.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) clickable.getParent();
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        // With nothing clickable above it, a real touch is sent so views that watch touches react.
        if (clickable == null) {
            touch(view);
            settle();
            return;
        }
        // A disabled target is noted and not clicked, and the screen is not settled.
        if (!clickable.isEnabled()) {
            messages.add("(" + describeView(clickable) + " is disabled)");
            return;
        }
        clickable.performClick();
        settle();
    }

    /** A finger down and up on the middle of the view, for lists that watch touches. */
    private void touch(View view) {
        int[] at = new int[2];
        // Coordinates are in the window, and the events go to the root view, which routes them as
        // a finger's would.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String describeView(View view) {
        // getId() > 0 leaves out views without an id (View.NO_ID is -1).
        return view.getId() > 0 ? "#" + safeName(view.getId()) : view.getClass().getSimpleName();
    }

    public void type(String idName, String text) {
        View view = find(idName);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException(idName + " is no text field");
        }
        // Focus first, as a tap into the field would give it before typing.
        view.requestFocus();
        ((EditText) view).setText(text);
        settle();
    }

    public void back() {
        // Back goes to the newest dialog if one is showing, otherwise to the top activity.
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        settle();
    }

    /** What is on screen: the resumed activity, its dialogs, new messages and visible texts. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(current() == null ? "(no activity)" : current().getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            // roots puts the screen last, so every root before the last is marked as a dialog.
            if (i < roots.size() - 1) {
                out.append("  [dialog]\n");
            }
            texts(roots.get(i), out);
        }
        return out.toString();
    }

    /** Toasts and notes since the last call. */
    public List<String> newMessages() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Starts at toastsSeen, so only toasts shown since the last call are added.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            View custom = toast.getView();
            // A custom toast shows its first text; a plain one keeps its text in a field of
            // Robolectric's toast shadow, read by reflection.
            String text = custom != null ? findAnyText(custom) : ReflectionHelpers.getField(shadowOf(toast), "text");
            messages.add("(toast) " + text);
        }
        // Copied, then cleared, so each message is returned once.
        List<String> result = new ArrayList<>(messages);
        messages.clear();
        return result;
    }

    private static String findAnyText(View view) {
        // Depth first, the first non-empty text; unlike findText, hidden views are read too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findAnyText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String card = cardTitle(view);
        // A card prints as one line and its children are skipped.
        if (card != null) {
            out.append("  [card] ").append(card).append('\n');
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // An empty field shows its hint, then a tag, in parentheses; a switch gets [on] or
            // [off] in front, and line breaks become spaces.
            if (shown.isEmpty() && text instanceof EditText && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (shown.isEmpty() && view.getTag() != null) {
                shown = "(" + view.getTag() + ")";
            }
            if (view instanceof CompoundButton) {
                shown = (((CompoundButton) view).isChecked() ? "[on] " : "[off] ") + shown;
            }
            if (!shown.isEmpty()) {
                String id = view.getId() > 0 ? "#" + safeName(view.getId()) + " " : "";
                out.append("  ").append(id).append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private String safeName(int id) {
        try {
            // Ids made at runtime have no resource entry, and the lookup throws; the plain number
            // is shown then.
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toString(id);
        }
    }

    public void screenshot(String file) throws IOException {
        // Needs a current activity, since current() is null when no screen is open.
        View decor = current().getWindow().getDecorView();
        // At least 1×1, as a bitmap cannot be created with a zero side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        // Dialogs are drawn in show order, each centred over the screen.
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the waiting loops carry on.
            Thread.currentThread().interrupt();
        }
    }
}
