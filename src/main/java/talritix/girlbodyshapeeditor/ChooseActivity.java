/*
 * Lets the user pick any image through ACTION_GET_CONTENT, decodes it, scales it to the display's
 * width while keeping its aspect ratio, and opens EditorActivity. The photo reaches the editor
 * only through the static fields editorWidth and editBitmap, so both are set before the editor is
 * started. PICK_IMAGE ties the picker's result back to this request.
 */
package talritix.girlbodyshapeeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;

/**
 * The launcher screen: picks a photo, scales it to the screen's width and opens it in the editor.
 */
public class ChooseActivity extends AppCompatActivity implements View.OnClickListener {
	private static final int PICK_IMAGE = 1;
	/** The screen's width in pixels; BitmapViewChange builds its grid from it. */
	public static int editorWidth;
	/** The photo to edit, editorWidth pixels wide. */
	public static Bitmap editBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		findViewById(R.id.btn_choose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");
		startActivityForResult(pickIntent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for our own request code, with data, goes on; a cancelled pick
		// returns silently and starts nothing.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null)
			return;
		Bitmap photo = null;
		// Any failure to open or decode leaves photo null, so the toast below covers both an
		// unreadable URI and a stream that is not an image.
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			photo = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photo == null) {
			Toast.makeText(this, "Can't open this photo.", Toast.LENGTH_SHORT).show();
			return;
		}
		editorWidth = getResources().getDisplayMetrics().widthPixels;
		// Height is scaled by the same factor as width, multiplying before dividing so the integer
		// ratio is not truncated first: a 64x48 photo on a 320 px screen becomes 320 x (48*320/64)
		// = 320x240.
		editBitmap = Bitmap.createScaledBitmap(photo, editorWidth,
				photo.getHeight() * editorWidth / photo.getWidth(), true);
		startActivity(new Intent(this, EditorActivity.class));
	}
}
