/*
 * Runs the whole app once, from launcher to share, under Robolectric for a manual look rather than
 * as an assertion test: it prints the saved path and the shared URI. The photo comes from the
 * system property "photo"; without it, new File(null) throws before anything starts.
 */
package talritix.girlbodyshapeeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app from its launcher under Robolectric and uses it as a person would: picks the
 * photo named by -Dphoto, drags once with Pull, taps Next, and shares the saved photo.
 * mvn -q test -Dtest=StartApp -Dphoto=/path/to/photo.png
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		EditorActivity editor = AppDriver.openEditor(new File(System.getProperty("photo")));
		editor.findViewById(R.id.lay_pull).performClick();
		View warp = editor.findViewById(R.id.signature_canvas);
		// A 20 px rightward Pull stroke starting from the centre of the warp view.
		AppDriver.drag(warp, warp.getWidth() / 2f, warp.getHeight() / 2f, warp.getWidth() / 2f + 20, warp.getHeight() / 2f);
		Intent shareIntent = AppDriver.save(editor);
		System.out.println("Saved photo: " + shareIntent.getStringExtra("photourl"));

		// Robolectric only records the intent that save returns, so ShareActivity is built from it
		// here.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
		share.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("Share screen received " + share.getIntent().getStringExtra("photourl")
				+ " and sends " + send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
