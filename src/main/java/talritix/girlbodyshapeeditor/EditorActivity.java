/*
 * Hosts the warp editor: tool buttons choose BitmapViewChange's mode, a compare button shows the
 * unedited photo while held, and a restore dialog resets the mesh. The photo comes from
 * ChooseActivity.editBitmap and reaches the warp view in a posted runnable. The next menu item
 * captures the warp view and logo layout, composes them, writes a PNG under DCIM on a worker
 * thread and, once the progress dialog is dismissed, opens ShareActivity with the file path. An
 * interstitial ad is requested at start and after each close, and shown after a restore or a
 * successful save.
 */
package talritix.girlbodyshapeeditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditorActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Reloaded in onAdClosed so a fresh ad can be ready for the next showAd.
	 */
	private InterstitialAd interstitialAd;
	ImageView originalView;
	ImageView outsideView;
	ImageView insideView;
	RelativeLayout container;
	Button compareButton;
	private BitmapViewChange warpView;
	/**
	 * Mirrors the warp view's mode: 0 pull, 1 push, 2 smear, 3 restore.
	 */
	int selectedTool = 2;
	LinearLayout logoLayout;
	/**
	 * Path of the last written PNG, or null after a failed write; set on the save thread and read
	 * by SaveDismissListener.
	 */
	String savedPath;

	/**
	 * Draws the background at full size and the foreground in its bottom-right corner, first
	 * shrinking the foreground if it is wider or, failing that, taller. Example: a 1200x300 logo
	 * over a 1080-wide image becomes 1080x270; a 300x100 logo on 1080x1920 is drawn at (770,
	 * 1810).
	 */
	private Bitmap combineBitmaps(Bitmap background, Bitmap foreground) {
		int width = background.getWidth();
		int height = background.getHeight();

		Bitmap combined = Bitmap.createBitmap(width, height, background.getConfig());
		Canvas comboImage = new Canvas(combined);

		float foreground_width = foreground.getWidth();
		float foreground_height = foreground.getHeight();


		float foreground_aspect_ratio = foreground_width / foreground_height;
		float foreground_aspect_ratio_reverse = foreground_height
				/ foreground_width;

		if (foreground_width > width) {
			foreground = Bitmap.createScaledBitmap(foreground, width,
					(int) (width * foreground_aspect_ratio_reverse), false);
		} else if (foreground_height > height) {
			foreground = Bitmap.createScaledBitmap(foreground,
					(int) (height * foreground_aspect_ratio),
					height, false);
		}

		comboImage.drawBitmap(background, 0f, 0f, null);
		comboImage.drawBitmap(foreground, background.getWidth()-foreground.getWidth()-10, background.getHeight()-foreground.getHeight()-10, null);

		return combined;
	}

	/**
	 * Tool buttons in the order pull, move, push, erase; filled in onCreate before highlightTool
	 * first runs.
	 */
	private View[] toolViews = new View[4];

	private InterstitialAd createInterstitial() {
		InterstitialAd ad = new InterstitialAd(this);
		ad.setAdUnitId(getString(R.string.admob_int));
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestAd();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdLoaded() {
 
			}
		});
		return ad;
	}

	private void requestAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Does nothing when no ad has finished loading.
	 */
	private void showAd() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Gives the view whose id matches the colorBack background and makes the rest transparent.
	 */
	public void highlightTool(int id) {
		for (int i = 0; i < toolViews.length; i++) {
			if (toolViews[i].getId() == id)
				toolViews[i].setBackgroundColor(getResources().getColor(R.color.colorBack));
			else
				toolViews[i].setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Captures the views as drawn on screen, so the saved image has the view's size, including the
	 * black bands around the photo, rather than the bitmap's own resolution.
	 */
	public void saveImage() {
		warpView.setDrawingCacheEnabled(true);
		Bitmap warpImage = Bitmap.createBitmap(warpView.getDrawingCache());
		warpView.setDrawingCacheEnabled(false);
		logoLayout.setVisibility(View.GONE);
		logoLayout.setDrawingCacheEnabled(true);
		Bitmap logoImage = Bitmap.createBitmap(logoLayout.getDrawingCache());
		logoLayout.setDrawingCacheEnabled(false);

		final Bitmap finalBitmap = combineBitmaps(warpImage, logoImage);

		// Not cancelable, so it closes only through the worker's dismiss call.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait",
				getString(R.string.saving_image), true);
		progressDialog.setCancelable(false);
		// Disk writes run off the UI thread; messages go back through showToastOnUiThread.
		new Thread() {
			public void run() {
				try {
					File myDir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
							"/" + "BodyShapeEditor");
					if (!myDir.exists()) {
						if (!myDir.mkdirs()) {
							showToastOnUiThread("Can't create directory to save image.");
							progressDialog.dismiss();
							return;
						}
					}

					// A millisecond timestamp names each file, so saves made at different times
					// get different names.
					String fileName = "Photo_"
							+ System.currentTimeMillis();
					
					fileName = fileName+ ".png";
					savedPath = myDir.getPath() + File.separator + fileName;
					
					File myFile = new File(savedPath);
					try {
						if (!myFile.exists())
							myFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(myFile);
						try {
							// PNG is lossless, so the quality of 100 has no effect; a false return
							// becomes an IOException so the catch below reports it.
							if (!finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
								throw new IOException("Can't write " + savedPath);
							fos.flush();
						} finally {
							fos.close();
						}
						// Asks the media scanner to index the new file so it appears in gallery
						// apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(myFile)));
					} catch (Exception e) {
						e.printStackTrace();
						savedPath = null;
						showToastOnUiThread("Can't save image.");
					}

					// Keeps the dialog up for at least a second. Dismissing it fires
					// SaveDismissListener, which opens the share screen once the file is written.
					sleep(1000);
					progressDialog.dismiss();
					
				} catch (Exception e) {
				}
			}
		}.start();

		// On the normal path the worker sleeps a second before dismissing, which leaves time for
		// this listener to be set first.
		progressDialog.setOnDismissListener(new SaveDismissListener());

	}
	
	/** Shows a long Toast from any thread, such as the save's worker. */
	private void showToastOnUiThread(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() { 
		super.onBackPressed();
	}

	/**
	 * Each tool button highlights itself, records the tool and sets the same mode number on the
	 * warp view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lay_pull:
				highlightTool(R.id.lay_pull);
				selectedTool = 0;
				warpView.setMode(0);
				break;
			case R.id.lay_move:
				selectedTool = 2;
				highlightTool(R.id.lay_move);
				warpView.setMode(2);
				break;
			case R.id.lay_push:
				selectedTool = 1;
				highlightTool(R.id.lay_push);
				warpView.setMode(1);
				break;
			case R.id.lay_erase:
				selectedTool = 3;
				highlightTool(R.id.lay_erase);
				warpView.setMode(3);
				break;

			// Confirms first, since reset rebuilds the undistorted grid and discards every edit.
			case R.id.btn_restore:
				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(EditorActivity.this);
				dialog
						.setMessage("Are you sure to want to restore?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										warpView.reset();
										showAd();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				dialog.show();
				break;
		}
	}

	class SaveDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// Passes the saved file path under "photourl" and closes the editor. A failed save
			// leaves savedPath null and the editor open.
			if (savedPath == null)
				return;
			Intent shareIntent = new Intent(EditorActivity.this, ShareActivity.class);
			shareIntent.putExtra("photourl", savedPath);
			startActivity(shareIntent);
			finish();
			showAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_editor);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		originalView = findViewById(R.id.image1);

		container = findViewById(R.id.lay_reltv);

		warpView = findViewById(R.id.signature_canvas);

		Bitmap bitmap_edited = ChooseActivity.editBitmap;

		int photoW = bitmap_edited.getWidth();
		int photoH = bitmap_edited.getHeight();

		// Sizes the container to the photo's pixel dimensions before layout.
		container.getLayoutParams().height = photoH;
		container.getLayoutParams().width = photoW;

		// Posting runs the bitmap hand-off later on the UI thread, after onCreate returns.
		container.post(new LoadImageRunnable());

		logoLayout = findViewById(R.id.logo_ll);

		compareButton = findViewById(R.id.compare);
		insideView = findViewById(R.id.img_inside);
		outsideView = findViewById(R.id.img_outside);

		findViewById(R.id.lay_pull).setOnClickListener(this);
		findViewById(R.id.lay_push).setOnClickListener(this);
		findViewById(R.id.lay_erase).setOnClickListener(this);
		findViewById(R.id.lay_move).setOnClickListener(this);
		findViewById(R.id.btn_restore).setOnClickListener(this);

		// Smear mode matches selectedTool's default of 2 and the move button highlighted below.
		warpView.setMode(2);

		compareButton.setOnTouchListener(new CompareTouchListener());

		toolViews[0] = findViewById(R.id.lay_pull);
		toolViews[1] = findViewById(R.id.lay_move);
		toolViews[2] = findViewById(R.id.lay_push);
		toolViews[3] = findViewById(R.id.lay_erase);

		highlightTool(R.id.lay_move);

        MobileAds.initialize(getApplicationContext(), getString(R.string.adid));

        interstitialAd = createInterstitial();
        requestAd();
	}

	/**
	 * Gives the same photo to the compare view and to the warp view, which keeps its own mutable
	 * copy.
	 */
	class LoadImageRunnable implements Runnable {
		@Override
		public void run() {
			originalView.setImageBitmap(ChooseActivity.editBitmap);
			warpView.setWarpBitmap(ChooseActivity.editBitmap);
		}
	}

	/**
	 * Shows the original only while the button is held; returning true keeps the touch stream so
	 * ACTION_UP arrives.
	 */
	class CompareTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent me) {
			switch (me.getAction()) {
				case MotionEvent.ACTION_DOWN:
					originalView.setVisibility(View.VISIBLE);
					warpView.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_UP:
					warpView.setVisibility(View.VISIBLE);
					originalView.setVisibility(View.INVISIBLE);
					break;
			}
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.next_menu, menu);
		return true;
	}

	/**
	 * Next saves the image; the home arrow closes the editor without saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_next:
				saveImage();
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
