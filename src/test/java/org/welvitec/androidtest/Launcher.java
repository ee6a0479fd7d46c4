package org.welvitec.androidtest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start (see README.md): plays Android's part under Robolectric. It launches the manifest's
 * launcher activity, then takes the steps given on the command line, and after each prints the
 * visible text of every window. Steps: tap:TEXT (a view, dialog item or button), pick:PATH,PATH
 * (answers the pending document request with files of this machine; a folder for a tree
 * request), call:METHOD,ARG... (calls a method of the activity, for what only the game's own
 * menus would call), touch:X,Y (a finger down and up at that pixel of the screen), type:TEXT (the
 * shown soft keyboard enters TEXT and presses its action key), back, wait
 * (until background work is done), restart (closes the activity and starts it again), recreate
 * (ends it and makes it anew from its saved state), shot:FILE.png, card:DIR and eject:DIR (a
 * removable card at the folder DIR is inserted or taken out, with the media broadcast). As a
 * device's compositor does, it gives a shown SurfaceView a drawing surface of its size, and takes
 * it back when the view goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GameViewTest.HostSurfaceView.class, Launcher.HostSurface.class})
public class Launcher {
    private static final String AUTHORITY = "org.welvitec.androidtest.launcher";
    private Activity activity;
    /** The SurfaceView that has the drawing surface, if any. */
    private SurfaceView hosted;
    private ActivityController<? extends Activity> controller;
    private Intent launch;

    public static void main(String[] args) {
        System.setProperty("launcher.steps", String.join("\n", args));
        List<Failure> failures = new JUnitCore().run(Launcher.class).getFailures();
        for (Failure failure : failures) failure.getException().printStackTrace();
        // Robolectric's main thread never ends, so the run ends here.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Vsync comes only as the looper's clock moves, so the game view's frame callbacks,
        // which re-post themselves, don't keep an idle looper busy forever.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildContentProvider(Documents.class).create(AUTHORITY);
        start();
        frames();
        System.out.println("== start\n" + screen());
        String steps = System.getProperty("launcher.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            step(step);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            frames();
            System.out.println("== " + step + "\n" + screen());
        }
        controller.pause().stop().destroy();
    }

    /** Starts the manifest's launcher activity as the home screen's icon does. */
    private void start() throws ClassNotFoundException {
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        activity = controller.setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void step(String step) throws Exception {
        String value = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("tap:")) tap(value);
        else if (step.startsWith("pick:")) pick(value.split(","));
        else if (step.startsWith("call:")) call(value.split(","));
        else if (step.startsWith("shot:")) shot(value);
        else if (step.startsWith("type:")) type(value);
        else if (step.startsWith("touch:")) touch(Float.parseFloat(value.split(",")[0]), Float.parseFloat(value.split(",")[1]));
        else if (step.startsWith("card:")) card(new File(value).getAbsoluteFile(), true);
        else if (step.startsWith("eject:")) card(new File(value).getAbsoluteFile(), false);
        else if (step.equals("back")) back();
        else if (step.equals("wait")) settle();
        else if (step.equals("restart")) {
            controller.pause().stop().destroy();
            start();
        }
        else if (step.equals("recreate")) recreate();
        else throw new IllegalArgumentException("Unknown step: " + step);
    }

    /**
     * Calls the activity's method of that name and argument count, as the app's own screens do:
     * a byte[] argument is the bytes of the file at that path (a relative one in the app's files),
     * numbers and words are parsed, any other argument is null.
     */
    private void call(String[] spec) throws Exception {
        for (Method method : activity.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(spec[0]) || method.getParameterCount() != spec.length - 1) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                String arg = spec[i + 1];
                File file = new File(arg).isAbsolute() ? new File(arg) : new File(activity.getFilesDir(), arg);
                args[i] = types[i] == byte[].class ? Files.readAllBytes(file.toPath())
                        : types[i] == long.class ? Long.parseLong(arg) : types[i] == int.class ? Integer.parseInt(arg)
                        : types[i] == boolean.class ? Boolean.parseBoolean(arg) : types[i] == String.class ? arg : null;
            }
            method.setAccessible(true);
            method.invoke(activity, args);
            return;
        }
        throw new IllegalArgumentException("No method " + spec[0] + " with " + (spec.length - 1) + " arguments");
    }

    /** Ends the activity and makes it anew from its saved state, as Android does on a configuration change. */
    private void recreate() throws Exception {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(activity.getClass(), launch).setup(state);
        activity = controller.get();
    }

    private static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private static String screen() {
        StringBuilder out = new StringBuilder();
        int window = 0;
        for (View root : windows()) {
            if (!root.isShown()) continue;
            out.append("-- window ").append(++window).append('\n');
            texts(root, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof AdapterView) {
            // A dialog's list: every item, also those scrolled out of sight.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                boolean choice = view instanceof ListView && ((ListView) view).getChoiceMode() != ListView.CHOICE_MODE_NONE;
                out.append(choice ? ((ListView) view).isItemChecked(i) ? "(*) " : "( ) " : "")
                        .append(list.getItemAtPosition(i)).append('\n');
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof Checkable) text = (((Checkable) view).isChecked() ? "(*) " : "( ) ") + text;
            else if (view instanceof Button) text = "[" + text + "]";
            out.append(text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the topmost shown view or list item whose text is the given text. */
    private static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (!String.valueOf(list.getItemAtPosition(i)).trim().equals(text)) continue;
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return true;
            }
            return false;
        }
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        if (!(view instanceof TextView) || !((TextView) view).getText().toString().trim().equals(text)) return false;
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // A radio button or check box answers false when no click listener of its own ran.
        return view.performClick() || view instanceof Checkable;
    }

    private static void tap(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) if (tap(roots.get(i), text)) return;
        throw new IllegalArgumentException("Nothing shows \"" + text + "\"");
    }

    private void pick(String[] paths) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("No document request is pending");
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String action = request.intent.getAction();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            data.setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, new File(paths[0]).getAbsolutePath()));
        } else {
            for (String path : paths) {
                Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, new File(path).getAbsolutePath());
                if (data.getData() == null) data.setData(uri);
                if (data.getClipData() == null) data.setClipData(ClipData.newRawUri(null, uri));
                else data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        // The picker covered the activity: it is paused and stopped, gets the answer, then resumes.
        controller.pause().stop();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        controller.restart().resume();
    }

    /**
     * As a device does when a card is inserted or taken out: the card's volume (Robolectric's one
     * external storage, here removable) changes its state, then the media broadcast goes out.
     */
    private void card(File card, boolean inserted) {
        if (inserted) {
            ShadowEnvironment.setExternalStoragePublicDirectory(card.toPath());
            ShadowEnvironment.setExternalStorageRemovable(activity.getExternalFilesDirs(null)[0], true);
        }
        ShadowEnvironment.setExternalStorageState(card, inserted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        activity.sendBroadcast(new Intent(inserted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
    }

    private void back() {
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            dialogs.get(i).onBackPressed();
            return;
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Runs the main looper until no operation is busy and the screen stays the same for a second. */
    private void settle() throws InterruptedException {
        String last = null;
        for (int round = 0, stable = 0; round < 6000 && stable < 10; round++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            String now = screen();
            stable = now.equals(last) && !GameDataOperation.busy() ? stable + 1 : 0;
            last = now;
        }
    }

    /**
     * The compositor's part: a shown SurfaceView gets a surface of its size (created, then
     * changed), and one that is no longer shown loses it (destroyed).
     */
    private void host() {
        if (hosted != null && (!hosted.isAttachedToWindow() || !hosted.isShown())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(hosted).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
            hosted = null;
        }
        if (hosted != null) return;
        for (View root : windows()) if (hosted == null) hosted = surfaceView(root);
        if (hosted == null) return;
        HostSurface.open(hosted.getWidth(), hosted.getHeight());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(hosted).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, hosted.getWidth(), hosted.getHeight());
    }

    private static SurfaceView surfaceView(View view) {
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0) return (SurfaceView) view;
        if (!(view instanceof ViewGroup) || !view.isShown()) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Vsync for a few frames, each waiting until the hosted surface has shown a new frame. */
    private void frames() throws InterruptedException {
        host();
        for (int frame = 0; frame < 3 && hosted != null; frame++) {
            long shown = HostSurface.frames;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int wait = 0; wait < 500 && HostSurface.frames == shown; wait++) Thread.sleep(2);
        }
    }

    /** A finger down and up at that pixel of the screen, to the topmost window under it. */
    private void touch(float x, float y) {
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            float left = (width - root.getWidth()) / 2f, top = (height - root.getHeight()) / 2f;
            if (!root.isShown() || x < left || y < top || x >= left + root.getWidth() || y >= top + root.getHeight()) continue;
            long time = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x - left, y - top, 0);
            MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x - left, y - top, 0);
            root.dispatchTouchEvent(down);
            root.dispatchTouchEvent(up);
            return;
        }
    }

    /**
     * As the shown soft keyboard does: TEXT goes through the input connection of the focused text
     * editor that asked for it, then the keyboard's action key (Done unless the editor names one).
     */
    private void type(String text) {
        if (!shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible())
            throw new IllegalStateException("No soft keyboard is shown");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View focus = roots.get(i).isShown() ? roots.get(i).findFocus() : null;
            if (focus == null || !focus.onCheckIsTextEditor()) continue;
            EditorInfo info = new EditorInfo();
            InputConnection connection = focus.onCreateInputConnection(info);
            connection.commitText(text, 1);
            int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
            connection.performEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
            return;
        }
        throw new IllegalStateException("No text editor has the focus");
    }

    private void shot(String path) throws IOException {
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            if (!root.isShown()) continue;
            if (root.getWidth() < width || root.getHeight() < height) canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            // The surface's last frame, composed where its SurfaceView is.
            if (hosted != null && hosted.getRootView() == root) {
                int[] at = new int[2];
                hosted.getLocationInWindow(at);
                HostSurface.draw(canvas, at[0], at[1]);
            }
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The display's part for surfaces: every valid Surface and its Parcel copies draw into one
     * bitmap, the hosted SurfaceView's, and a posted frame is what the screen shows.
     */
    @Implements(Surface.class)
    public static class HostSurface {
        private static Bitmap drawing, shown;
        static volatile long frames;

        static synchronized void open(int width, int height) {
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        static synchronized void draw(Canvas canvas, int left, int top) {
            canvas.drawBitmap(shown, left, top, null);
        }

        @Implementation protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            return 1;
        }

        @Implementation protected static boolean nativeIsValid(long surface) {
            return surface != 0;
        }

        @Implementation protected static void nativeWriteToParcel(long surface, Parcel parcel) {
            parcel.writeLong(surface);
        }

        @Implementation protected static long nativeReadFromParcel(long surface, Parcel parcel) {
            return parcel.readLong();
        }

        @Implementation protected Canvas lockHardwareCanvas() {
            return new Canvas(drawing);
        }

        @Implementation protected void unlockCanvasAndPost(Canvas canvas) {
            synchronized (HostSurface.class) {
                new Canvas(shown).drawBitmap(drawing, 0, 0, null);
                frames++;
            }
        }
    }

    /**
     * The document provider that serves the files given to pick: by their paths, with display
     * names and sizes, as a picker's provider would; for a folder, its tree and child documents.
     */
    public static final class Documents extends ContentProvider {
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

        @Override public boolean onCreate() {
            return true;
        }

        /** Answers document/ID, tree/ID, tree/ID/document/ID and tree/ID/document/ID/children. */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            boolean children = path.get(path.size() - 1).equals("children");
            File file = new File(path.get(path.size() - (children ? 2 : 1)));
            File[] files = children ? file.listFiles() : new File[] {file};
            if (files == null) files = new File[0];
            Arrays.sort(files);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (File each : files) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, each.getAbsolutePath());
                row.add(Document.COLUMN_DISPLAY_NAME, each.getName());
                row.add(Document.COLUMN_MIME_TYPE,
                        each.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                row.add(Document.COLUMN_SIZE, each.isFile() ? each.length() : null);
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(
                    new File(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
