/*
 * Shows the PNG whose path arrives in the "photourl" extra and shares it through ACTION_SEND
 * wrapped in a chooser. onCreate sets photoFile only when that path exists and can be read, and
 * onClick treats a null photoFile as "nothing to share".
 */
package talritix.girlbodyshapeeditor;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the photo that the editor saved, whose path comes under "photourl", and shares it.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
	File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String path = getIntent().getStringExtra("photourl");
		// A null, missing or unreadable path leaves the image view empty and photoFile null.
		if (path != null && new File(path).canRead()) {
			photoFile = new File(path);
			((ImageView) findViewById(R.id.img_photo)).setImageBitmap(BitmapFactory.decodeFile(path));
		}
		findViewById(R.id.btn_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (photoFile == null) {
			Toast.makeText(this, "No photo to share.", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		// The file itself is sent as a file URI, not a content URI.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
		startActivity(Intent.createChooser(shareIntent, "Share photo"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's Up arrow just finishes this screen, returning to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
