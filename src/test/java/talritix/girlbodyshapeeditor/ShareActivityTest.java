/*
 * Opens ShareActivity directly with a "photourl" extra, as the editor would. One test shows and
 * shares a real file, and the other checks that a deleted file leaves nothing shown and that
 * sharing only gives a toast.
 */
package talritix.girlbodyshapeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private ShareActivity open(File photo) {
		// The intent has no component; buildActivity fills it in.
		return Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra("photourl", photo.getPath())).setup().get();
	}

	@Test
	public void showsAndSharesTheSavedPhoto() throws Exception {
		File photo = AppDriver.photo(32, 24);
		ShareActivity share = open(photo);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) share.findViewById(R.id.img_photo)).getDrawable();
		// The file is shown at its full 32 px width.
		assertEquals(32, shown.getBitmap().getWidth());
		share.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The stream must be a file URI for exactly the path that was passed in.
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aMissingPhotoIsNeitherShownNorShared() throws Exception {
		File gone = AppDriver.photo(32, 24);
		// Once deleted, the path fails canRead, so photoFile stays null.
		gone.delete();
		ShareActivity share = open(gone);
		assertNull(((ImageView) share.findViewById(R.id.img_photo)).getDrawable());
		share.findViewById(R.id.btn_share).performClick();
		assertNull(shadowOf(share).getNextStartedActivity());
		assertEquals("No photo to share.", ShadowToast.getTextOfLatestToast());
	}
}
