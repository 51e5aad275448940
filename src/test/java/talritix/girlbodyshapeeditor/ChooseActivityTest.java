/*
 * Checks ChooseActivity's pick flow. The button must ask for any image, a decodable photo must
 * open the editor with the static width and bitmap at screen width, and a cancelled or undecodable
 * pick must start nothing. Photos arrive through Robolectric's content resolver, which is given a
 * stream for a content URI before the result is delivered.
 */
package talritix.girlbodyshapeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {
	/**
	 * Set by askForPhoto and read by each test after it.
	 */
	private Activity choose;

	/** Starts the launcher, taps its button and returns the picker request, checked. */
	private Intent askForPhoto() throws Exception {
		choose = AppDriver.launch();
		choose.findViewById(R.id.btn_choose).performClick();
		Intent pick = shadowOf(choose).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		return pick;
	}

	@Test
	public void pickedPhotoOpensInTheEditorAtScreenWidth() throws Exception {
		Intent pick = askForPhoto();
		Uri uri = Uri.parse("content://photos/1");
		// The stream is registered before the result arrives, because onActivityResult opens the
		// URI straight away.
		shadowOf(choose.getContentResolver()).registerInputStream(uri,
				new FileInputStream(AppDriver.photo(64, 48)));
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(EditorActivity.class.getName(),
				shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
		int width = choose.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, ChooseActivity.editorWidth);
		assertEquals(width, ChooseActivity.editBitmap.getWidth());
		// Mirrors the app's integer arithmetic; on a 320 px screen that is 320*48/64 = 240.
		assertEquals(width * 48 / 64, ChooseActivity.editBitmap.getHeight());
	}

	@Test
	public void cancelledOrUndecodablePickStartsNothing() throws Exception {
		Intent pick = askForPhoto();
		ShadowActivity shadow = shadowOf(choose);
		// A cancel with no data must stop at the early return in onActivityResult.
		shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());

		// As on a device, a stream that is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Uri uri = Uri.parse("content://photos/2");
		shadowOf(choose.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("not a photo".getBytes()));
		// The same picker request is answered again, this time with data that cannot be decoded.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertNull(shadow.getNextStartedActivity());
		// The toast text must match ChooseActivity's message exactly.
		assertEquals("Can't open this photo.", ShadowToast.getTextOfLatestToast());
	}
}
