/*
 * Drives the real activities under Robolectric the way a user would. launch resolves the launcher
 * activity from the manifest, and openEditor runs ChooseActivity's pick flow with a file URI and
 * builds the EditorActivity that it started. drag sends synthetic touch strokes, and save presses
 * Next and waits for the background save to finish. openEditor must run first, since drag and save
 * need its editor and the static photo it sets up.
 */
package talritix.girlbodyshapeeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Goes through the app under Robolectric as a user would, for the tests and StartApp.
 */
final class AppDriver {
	/** Writes a w x h PNG to a temporary file. */
	static File photo(int w, int h) throws IOException {
		// The image has no pixels set, so it is all black; only its size matters to the tests.
		File file = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Starts the activity that the manifest's launcher intent names. */
	static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher is read from the manifest's MAIN/LAUNCHER entry rather than named, so
		// changing the launcher changes what these tests start.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Picks the photo on the launcher screen and returns the editor it opens, drawn once. */
	static EditorActivity openEditor(File photo) throws ClassNotFoundException {
		Activity launcher = launch();
		// The click makes the launcher start its picker intent, which Robolectric records instead
		// of running.
		launcher.findViewById(R.id.btn_choose).performClick();
		ShadowActivity choose = shadowOf(launcher);
		// Feeding RESULT_OK back runs ChooseActivity.onActivityResult, which opens the file URI,
		// sets the static photo and starts the editor.
		choose.receiveResult(choose.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		// The picker intent was consumed by the first getNextStartedActivity, so this call returns
		// the editor's intent.
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
				choose.getNextStartedActivity()).setup().get();
		// Runs the tasks posted during setup, such as layout, so the warp view has its size before
		// it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View warp = editor.findViewById(R.id.signature_canvas);
		// One draw into an offscreen bitmap, so whatever the view works out while drawing is ready
		// before a test touches or reads it.
		warp.draw(new Canvas(Bitmap.createBitmap(warp.getWidth(), warp.getHeight(), Bitmap.Config.ARGB_8888)));
		return editor;
	}

	/** One stroke through the points (x, y, x, y, ...): down at the first, up at the last. */
	static void drag(View view, float... xy) {
		// last indexes the final x. For one point (2 values) last is 0, giving DOWN then UP at
		// that point. For three points (6 values) last is 4, giving DOWN at the first, MOVE at the
		// second and third, then UP at the third.
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
	}

	/** Taps Next, waits until the save's dialog closes, and returns the intent that it starts. */
	static Intent save(EditorActivity editor) throws InterruptedException {
		shadowOf(editor).clickMenuItem(R.id.action_next);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for at most 200 x 50 ms = 10 s, idling the main looper each time so work posted by
		// the save thread can run and close the dialog.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle lets the startActivity and finish that follow the dialog run; if the save
		// failed, nothing is started and null is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(editor).getNextStartedActivity();
	}

	/** A private field's value, such as the warp view's mesh. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the owner's own class, not its superclasses, so the field
		// must be declared there.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
