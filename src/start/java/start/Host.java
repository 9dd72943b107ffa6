/*
 * Does Unity's part under Robolectric (the Android host): holds the Unity activity, the calendar
 * storage and Drive replacements, and runs the start's lines (README) one by one.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.calendar.CalendarProvider;
import com.google.android.gms.auth.api.SignInScreen;
import com.google.drive.replacement.DriveServer;
import com.unity3d.player.UnityPlayer;
import com.welvania.leaderbikeplugins.DriveServiceHelper;
import com.welvania.leaderbikeplugins.SHIFTARWidget;
import com.welvania.leaderbikeplugins.SHIFTARWidgetService;

import example.com.leaderbikeplugins.LeaderBikeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Host {
    /** One server for the whole run, as the Drive managers keep their client for good. */
    private static DriveServer server;
    /**
     * The same object as the static server. It is public so tests can seed folders and read them
     * back.
     */
    public final DriveServer drive;
    /**
     * The LeaderBikeActivity built in the constructor. convert passes it wherever a called method
     * takes an Activity.
     */
    public final Activity unity;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens in front of unity, newest first. top() peeks at the head, and handleOnce pops a
     * finishing screen but never the last one.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One object per class, made by a "new" line or by instance(). Later calls on that class reuse
     * it, so state carries over from line to line.
     */
    private final Map<Class<?>, Object> objects = new HashMap<>();
    /**
     * handleOnce sets this when a screen asks for permissions, and answerPermission clears it, so
     * each request is answered by exactly one grant or deny line.
     */
    private ShadowActivity.PermissionsRequest pendingPermission;
    private Activity pendingPermissionActivity;
    /**
     * Compared by identity. Robolectric keeps returning the last request of each activity, and
     * this set stops the same request from being reported again on every settle round.
     */
    private final Set<ShadowActivity.PermissionsRequest> seenPermissions = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The last intent started outside the app's own screens. */
    public Intent started;
    /**
     * The last consent request and dialog already reported, so each is reported once even though
     * Robolectric keeps returning the latest one.
     */
    private Object lastIntentSender;
    private Dialog lastDialog;
    /**
     * The activity that started the last outside intent for a result, together with that intent. A
     * later "pick" line answers them.
     */
    private Activity picker;
    private Intent pickRequest;

    public Host() throws Exception {
        // Static sign-in and Unity message state survive between Host instances in one JVM, so
        // they are reset before anything else.
        SignInScreen.reset();
        UnityPlayer.messages.clear();
        // Registers the calendar provider under the real authority, so the plug-in's
        // content-resolver queries reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Each run is a new process of the app, whose data directory moves: FileProvider's cache
        // of its roots starts empty.
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        // The server is created once per JVM; each later Host reuses it and clears its contents.
        // The property is set before the activity is built, so any Drive client made afterwards
        // points at this server.
        if (server == null) server = DriveServer.start();
        drive = server;
        drive.clear();
        System.setProperty(DriveServiceHelper.ROOT_URL_PROPERTY, drive.rootUrl());
        // setup() takes the activity through create, start and resume, so unity is a resumed
        // screen before the first line runs.
        ActivityController<LeaderBikeActivity> controller = Robolectric.buildActivity(LeaderBikeActivity.class).setup();
        stack.push(controller);
        unity = controller.get();
    }

    /** Runs one line of the start's input, then lets the host settle. */
    public Object run(String line) throws Exception {
        // Splits on "|" with limit -1, so trailing empty fields are kept: "drive F | a | " gives
        // three parts, the last one empty. The first field is then split into a command word and
        // the rest, so "tap 2" gives word "tap" and rest "2".
        String[] parts = line.split("\\|", -1);
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        String head = parts[0];
        Object result = null;
        String word = head.split("\\s+", 2)[0];
        String rest = head.substring(word.length()).trim();
        switch (word) {
            // Uses each public constructor whose parameter count equals the number of fields after
            // the first. If several match, the last one built is the one kept in objects.
            case "new":
                Class<?> cls = Class.forName(rest);
                for (var ctor : cls.getConstructors()) {
                    if (ctor.getParameterCount() == parts.length - 1) {
                        objects.put(cls, ctor.newInstance(convert(ctor.getParameterTypes(), parts)));
                    }
                }
                break;
            case "calendar":
                // Inserts a calendar whose display name comes from the line and whose owner and
                // account are both the second field. The result is the new row id taken from the
                // inserted URI.
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, rest);
                values.put(CalendarContract.Calendars.OWNER_ACCOUNT, parts[1]);
                values.put(CalendarContract.Calendars.ACCOUNT_NAME, parts[1]);
                result = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment();
                break;
            case "grant":
            case "deny":
                answerPermission(word.equals("grant"));
                break;
            case "press":
                // A dialog that is still showing takes the press first. Otherwise rest names a
                // view id, which is looked up in the app's resources and found on the top screen.
                if (lastDialog != null && lastDialog.isShowing()) {
                    ((AlertDialog) lastDialog).getButton(rest.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    View view = top().findViewById(app.getResources().getIdentifier(rest, "id", app.getPackageName()));
                    if (view == null) throw new IllegalArgumentException("no view " + rest);
                    view.performClick();
                }
                break;
            case "tap":
                if (rest.equals("widget")) {
                    // The widget is placed afresh each time, and the click goes to its root
                    // layout.
                    placeWidget().findViewById(com.welvania.LeaderBike.R.id.LayoutRoot).performClick();
                    break;
                }
                // Measures and lays out the list at a fixed 1080 by 1920 so the RecyclerView binds
                // holders for the rows in that area. Without this layout pass,
                // findViewHolderForAdapterPosition finds no row.
                RecyclerView list = findRecyclerView(top().getWindow().getDecorView());
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(Integer.parseInt(rest));
                if (row == null) throw new IllegalArgumentException("no row " + rest);
                List<String> rowTexts = new ArrayList<>();
                texts(row.itemView, rowTexts);
                // Prints the row's visible texts before clicking, so the output shows what was
                // tapped.
                print("row " + rest + ": " + String.join(" | ", rowTexts));
                row.itemView.performClick();
                break;
            case "pick":
                Intent data = null;
                if (!rest.isEmpty()) {
                    // An empty rest cancels the picker. Otherwise the file is copied into the
                    // cache directory and offered through the app's FileProvider as a content URI.
                    data = new Intent().setData(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", copyInto(app.getCacheDir(), new File(rest))));
                }
                // picker and pickRequest must already have been set by an outside intent started
                // for a result, such as a document picker.
                shadowOf(picker).receiveResult(pickRequest, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                break;
            case "signin":
                // Any rest other than "refuse" makes the sign-in screen accept.
                SignInScreen.refuse = rest.equals("refuse");
                break;
            case "drive":
                // With a name and content, the line adds a file to the named folder. With only the
                // folder name, it prints each file in that folder.
                if (parts.length == 3) {
                    drive.put(rest, parts[1], parts[2]);
                } else {
                    drive.folder(rest).forEach((name, content) -> print(name + ": " + content));
                }
                break;
            case "widget":
                widget().forEach(Host::print);
                break;
            default:
                // Any other word is read as Class.method, for example
                // "com.welvania.leaderbikeplugins.Util.GetLanguageCode", with the remaining fields
                // as arguments.
                result = call(head, parts);
        }
        // Every line, whatever its word, is followed by settle, so background Drive work, dialogs
        // and new screens are handled before the next line runs.
        settle();
        return result;
    }

    private Object call(String head, String[] parts) throws Exception {
        // The class name is everything before the last dot; the method name is everything after
        // it.
        int dot = head.lastIndexOf('.');
        Class<?> cls = Class.forName(head.substring(0, dot));
        for (Method method : cls.getMethods()) {
            // Activity parameters are filled by convert, not from fields, so they are left out of
            // the count: a method taking (Activity, String) matches a line with one field after
            // the name. The first match in getMethods order is used.
            long activities = List.of(method.getParameterTypes()).stream().filter(Activity.class::isAssignableFrom).count();
            if (!method.getName().equals(head.substring(dot + 1)) || method.getParameterCount() - activities != parts.length - 1) continue;
            // Static methods are invoked with no target; instance methods run on the object kept
            // for the class.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : instance(cls);
            return method.invoke(target, convert(method.getParameterTypes(), parts));
        }
        throw new NoSuchMethodException(head);
    }

    /**
     * A class with a public static GetInstance supplies its own instance; any other class is built
     * with its public no-argument constructor. The result is cached, so either path runs once per
     * class per Host.
     */
    private Object instance(Class<?> cls) throws Exception {
        if (!objects.containsKey(cls)) {
            try {
                objects.put(cls, cls.getMethod("GetInstance").invoke(null));
            } catch (NoSuchMethodException e) {
                objects.put(cls, cls.getConstructor().newInstance());
            }
        }
        return objects.get(cls);
    }

    /**
     * The copy keeps the file name and overwrites any earlier copy with the same name.
     */
    private static File copyInto(File dir, File file) throws IOException {
        File copy = new File(dir, file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /**
     * Fields are consumed in order from index 1. Activity parameters consume no field and get
     * unity instead.
     */
    private Object[] convert(Class<?>[] types, String[] parts) throws Exception {
        Object[] args = new Object[types.length];
        int next = 1;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (Activity.class.isAssignableFrom(t)) { args[i] = unity; continue; }
            String s = parts[next++];
            File file = new File(s);
            // Only existing absolute files outside the app's data directory are copied. Paths
            // already inside it pass through unchanged.
            if (file.isAbsolute() && file.isFile() && !file.getCanonicalPath().startsWith(app.getDataDir().getCanonicalPath())) {
                // Unity writes what it passes by path into the app's own files first.
                s = copyInto(app.getFilesDir(), file).getPath();
            }
            // Converts by parameter type: "28" becomes Integer 28 for an int, and "true" becomes
            // Boolean.TRUE for a boolean. Any other type gets the string itself.
            args[i] = t == int.class || t == Integer.class ? Integer.valueOf(s)
                    : t == boolean.class || t == Boolean.class ? Boolean.valueOf(s)
                    : t == float.class ? Float.valueOf(s) : t == double.class ? Double.valueOf(s) : s;
        }
        return args;
    }

    /**
     * Answers every permission in the open request at once, then delivers the result to the
     * activity that asked.
     */
    private void answerPermission(boolean grant) {
        if (pendingPermission == null) throw new IllegalArgumentException("no permission request open");
        ShadowActivity.PermissionsRequest request = pendingPermission;
        pendingPermission = null;
        String[] names = request.requestedPermissions;
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so a grant only has to
        // update the app's permission state.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (grant) {
                shadowOf(app).grantPermissions(names[i]);
            } else {
                shadowOf(app).denyPermissions(names[i]);
                // After a deny, the rationale flag is set, so the app sees the refused permission
                // as one it should explain before asking again.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        pendingPermissionActivity.onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** The screen on top. */
    public Activity top() {
        // The stack never becomes empty, since handleOnce pops only while more than one screen
        // remains.
        return stack.peek().get();
    }

    /** Places the widget as the launcher does and gives what it shows. */
    public List<String> widget() throws Exception {
        List<String> shown = new ArrayList<>();
        View root = placeWidget();
        TextView premium = root.findViewById(com.welvania.LeaderBike.R.id.premium);
        // A visible premium text means the widget shows that message instead of rows, so only that
        // one line is returned.
        if (premium.getVisibility() == View.VISIBLE) {
            shown.add("widget " + premium.getText());
            return shown;
        }
        // The rows come from the widget's RemoteViewsService factory, driven through onCreate and
        // onDataSetChanged before any views are requested.
        RemoteViewsService service = Robolectric.setupService(SHIFTARWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            List<String> texts = new ArrayList<>();
            // Each RemoteViews is inflated against the app with no parent so its texts can be
            // read.
            texts(row.apply(app, null), texts);
            shown.add("row " + i + ": " + String.join(" | ", texts));
        }
        return shown;
    }

    private View placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates and inflates a new widget instance on every call.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(SHIFTARWidget.class, com.welvania.LeaderBike.R.layout.shiftarwidget));
    }

    /**
     * Collects the non-empty texts of visible views, depth first. A hidden group also hides all of
     * its children.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Searches depth first; the first RecyclerView found wins, and null means the screen has none.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper and background work until nothing is left, handling started screens. */
    public void settle() throws Exception {
        // Returns after three quiet rounds in a row. After 500 rounds it gives up and returns,
        // even with work still pending.
        int quiet = 0;
        for (int round = 0; round < 500; round++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            boolean busy = false;
            // Threads from the default Executors factory are named "pool-N-thread-M". One in the
            // RUNNABLE state means background work, such as a Drive call, has not finished yet.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("pool-") && t.getState() == Thread.State.RUNNABLE;
            }
            if (busy) { quiet = 0; Thread.sleep(5); continue; }
            // Handling an event, or finding new messages on the main looper, resets the quiet
            // count.
            if (handleOnce() || !shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else if (++quiet == 3) {
                return;
            } else {
                // a thread just handed work may not have woken yet
                Thread.sleep(5);
            }
        }
    }

    /**
     * Handles at most one event per call and reports whether it did. The order is: finishing
     * screen, consent request, permission request, new dialog, then a started intent.
     */
    private boolean handleOnce() throws Exception {
        Activity top = top();
        // The bottom screen, unity, is never popped, even while it is finishing.
        if (top.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            print("closed " + top.getClass().getSimpleName());
            return true;
        }
        // A new consent IntentSender started by the top screen is answered by SignInScreen and fed
        // back through onActivityResult with the original request code.
        ShadowActivity.IntentSenderRequest sender = shadowOf(top).getLastIntentSenderRequest();
        if (sender != null && sender != lastIntentSender) {
            lastIntentSender = sender;
            // Takes the started intent from the app's queue and passes it to SignInScreen, which
            // decides the answer.
            Intent consent = shadowOf(app).getNextStartedActivity();
            Instrumentation.ActivityResult answer = SignInScreen.answer(consent);
            print("consent " + (answer.getResultCode() == Activity.RESULT_OK ? "given" : "refused"));
            shadowOf(top).callOnActivityResult(sender.requestCode, answer.getResultCode(), answer.getResultData());
            return true;
        }
        for (ActivityController<? extends Activity> c : stack) {
            // Checks every screen on the stack, not only the top one.
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && seenPermissions.add(request)) {
                pendingPermission = request;
                pendingPermissionActivity = c.get();
                print("permission " + String.join(" ", request.requestedPermissions));
                return true;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog not seen before is reported. It then stays in lastDialog for later "press"
        // lines.
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            print("dialog " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            return true;
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null intent means nothing was started, so this round found no work.
        if (intent == null) return false;
        Activity requester = null;
        // Robolectric keeps one list of started-for-result intents for all activities; the
        // requester is the activity that Android marked when it started one for a result.
        var forResult = shadowOf(top).peekNextStartedActivityForResult();
        // The intent counts as started for a result only when filterEquals says it matches the top
        // screen's next for-result entry. filterEquals compares action, data, type, class and
        // categories but not extras.
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(top).getNextStartedActivityForResult();
            Field startedForResult = Activity.class.getDeclaredField("mStartedActivity");
            startedForResult.setAccessible(true);
            for (ActivityController<? extends Activity> c : stack) {
                // Walking the stack from the top down, the first activity whose mStartedActivity
                // flag is set becomes the requester. The flag is cleared so the same activity is
                // not matched again.
                if (startedForResult.getBoolean(c.get())) {
                    startedForResult.setBoolean(c.get(), false);
                    requester = c.get();
                    break;
                }
            }
        }
        // Sign-in intents are answered at once, and the result goes to the requester.
        if (SignInScreen.handles(intent)) {
            Instrumentation.ActivityResult answer = SignInScreen.answer(intent);
            print("sign-in " + (answer.getResultCode() == Activity.RESULT_OK ? "accepted" : "refused"));
            shadowOf(requester).receiveResult(intent, answer.getResultCode(), answer.getResultData());
        } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
                && !intent.getComponent().getClassName().equals(LeaderBikeActivity.class.getName())) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Intents for the app's own activities, apart from the Unity one, are built and pushed
            // as new screens.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
            print("screen " + cls.getSimpleName() + ": " + controller.get().getTitle());
        } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // Everything else, except the framework's permission-request intent, is recorded as
            // started outside the app and printed, with its extras listed by key only.
            started = intent;
            print("started " + intent.getAction() + " " + intent.getData() + " " + (intent.getExtras() == null ? "" : String.join(",", intent.getExtras().keySet())));
            if (intent.getComponent() != null) print("opens " + intent.getComponent().getClassName());
            // A chooser carries the shared intent in EXTRA_INTENT; its type, subject, text and
            // stream are printed.
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (shared != null) {
                print("shares " + shared.getType() + " | " + shared.getStringExtra(Intent.EXTRA_SUBJECT) + " | " + shared.getStringExtra(Intent.EXTRA_TEXT)
                        + " | " + shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            }
            // An outside intent started for a result, such as a document picker, becomes the
            // request that "pick" answers.
            if (requester != null) {
                picker = requester;
                pickRequest = intent;
            }
        }
        return true;
    }

    private static void print(String line) {
        // Every report goes to standard output, next to the echoed lines and results that Start
        // prints.
        System.out.println(line);
    }
}
