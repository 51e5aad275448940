/*
 * Tests EditorActivity and its BitmapViewChange warp view by sending UI events and reading private
 * fields by reflection: warpPoints, origPoints, mode, cols, scale, offsetX and offsetY. Before
 * every test, openPhoto opens a fresh 64x48 photo, shown at 320x240. spread and shift reduce the
 * mesh to one number each, so brush effects can be checked by direction rather than by exact
 * vertex positions. The tools map to modes pull 0, push 1, move 2 and erase 3.
 */
package talritix.girlbodyshapeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
	/**
	 * Tool ids; choose checks that exactly one of these is highlighted.
	 */
	private static final int[] TOOLS = {R.id.lay_pull, R.id.lay_push, R.id.lay_move, R.id.lay_erase};
	private EditorActivity editor;
	private BitmapViewChange warp;

	@Before
	public void openPhoto() throws Exception {
		// A 64x48 photo opens 320x240 on Robolectric's 320 px wide screen.
		editor = AppDriver.openEditor(AppDriver.photo(64, 48));
		warp = editor.findViewById(R.id.signature_canvas);
	}

	/**
	 * Mesh arrays hold x and y pairs, one pair per vertex.
	 */
	private float[] mesh(String name) throws ReflectiveOperationException {
		return (float[]) AppDriver.field(warp, name);
	}

	/** Picks the tool, then checks that it alone is highlighted and that the view took its mode. */
	private void choose(int tool, int mode) throws ReflectiveOperationException {
		editor.findViewById(tool).performClick();
		for (int id : TOOLS) {
			// The chosen tool's background must be colorBack and every other one transparent; the
			// cast requires each background to be a ColorDrawable.
			int expected = id == tool ? editor.getResources().getColor(R.color.colorBack) : Color.TRANSPARENT;
			assertEquals(expected, ((ColorDrawable) editor.findViewById(id).getBackground()).getColor());
		}
		assertEquals(mode, AppDriver.field(warp, "mode"));
	}

	/** The summed distance of the vertices from (x, y). */
	private double spread(float x, float y) throws ReflectiveOperationException {
		// Pull draws vertices toward the touch, so this sum drops, and push raises it.
		float[] points = mesh("warpPoints");
		double sum = 0;
		for (int i = 0; i < points.length; i += 2)
			sum += Math.hypot(points[i] - x, points[i + 1] - y);
		return sum;
	}

	/** The summed offset of the vertices from where they started, along x (0) or y (1). */
	private double shift(int axis, boolean absolute) throws ReflectiveOperationException {
		float[] points = mesh("warpPoints"), orig = mesh("origPoints");
		double sum = 0;
		// Starting at axis and stepping by 2 visits only x or only y. The signed sum measures net
		// drift, and the absolute sum measures total displacement.
		for (int i = axis; i < points.length; i += 2)
			sum += absolute ? Math.abs(points[i] - orig[i]) : points[i] - orig[i];
		return sum;
	}

	@Test
	public void showsPhotoWithMoveSelected() throws Exception {
		assertSame(ChooseActivity.editBitmap,
				((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image1)).getDrawable()).getBitmap());
		float[] points = mesh("warpPoints");
		// The last vertex is the bottom-right corner, so the mesh spans the whole 320x240 photo.
		assertEquals(320, points[points.length - 2], 0.001);
		assertEquals(240, points[points.length - 1], 0.001);
		// Move is the tool selected on opening.
		choose(R.id.lay_move, 2);
	}

	@Test
	public void toolsHighlightAndReshape() throws Exception {
		choose(R.id.lay_pull, 0);
		double before = spread(160, 120);
		AppDriver.drag(warp, 160, 120);
		assertTrue(spread(160, 120) < before);
		assertTrue(warp.showCircle);

		choose(R.id.lay_push, 1);
		before = spread(160, 120);
		AppDriver.drag(warp, 160, 120);
		assertTrue(spread(160, 120) > before);

		choose(R.id.lay_move, 2);
		before = shift(0, false);
		// A 20 px rightward stroke must move the vertices right by more than 1 px in total.
		AppDriver.drag(warp, 100, 120, 110, 120, 120, 120);
		assertTrue(shift(0, false) > before + 1);

		choose(R.id.lay_erase, 3);
		before = shift(0, true) + shift(1, true);
		// Erasing along the stroked row must undo more than half of the displacement left by the
		// earlier tools.
		AppDriver.drag(warp, 110, 120, 110, 120, 160, 120, 160, 120);
		assertTrue(shift(0, true) + shift(1, true) < before / 2);
	}

	@Test
	public void brushesNeverMoveTheBorderNorPastHalfTheColumns() throws Exception {
		int cols = (Integer) AppDriver.field(warp, "cols");
		// Integer division comes first, so for example cols 20 or 21 both give a radius of 10 px.
		float radius = cols / 2;
		warp.setMode(0);
		AppDriver.drag(warp, 160, 120);
		float[] points = mesh("warpPoints"), orig = mesh("origPoints");
		for (int i = 0; i < points.length; i += 2) {
			// A vertex must move exactly when it starts inside the radius; the 0.01 margin keeps
			// vertices on the rim, where the effect fades to nothing, from counting.
			boolean reached = Math.hypot(orig[i] - 160, orig[i + 1] - 120) < radius - 0.01;
			assertEquals(reached, points[i] != orig[i] || points[i + 1] != orig[i + 1]);
		}

		warp.setMode(1);
		// A push near the top-left corner and a move along the bottom edge reach border vertices
		// that must still stay fixed.
		AppDriver.drag(warp, 3, 3);
		warp.setMode(2);
		AppDriver.drag(warp, 280, 238, 300, 238, 316, 238);
		for (int row = 0; row <= cols; row++)
			for (int col = 0; col <= cols; col++)
				if (row == 0 || col == 0 || row == cols || col == cols) {
					// Each row holds cols + 1 vertices of two floats each; with cols 4, row 1 col
					// 0 is at 2*5 = 10.
					int i = 2 * (row * (cols + 1) + col);
					assertEquals(orig[i], points[i], 0);
					assertEquals(orig[i + 1], points[i + 1], 0);
				}
		// Interior vertices did move, so the border check above cannot pass vacuously.
		assertNotEquals(0, shift(0, true), 0);
	}

	private void answerRestore(int button) {
		editor.findViewById(R.id.btn_restore).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure to want to restore?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void restoreAsksAndYesDiscardsEveryWarp() throws Exception {
		editor.findViewById(R.id.lay_pull).performClick();
		AppDriver.drag(warp, 160, 120);
		// mesh returns the live array, so it is cloned; otherwise the No check would compare the
		// array with itself.
		float[] warped = mesh("warpPoints").clone();
		// No leaves the warp exactly as it was, and Yes resets every vertex to origPoints.
		answerRestore(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(warped, mesh("warpPoints"), 0);
		answerRestore(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(mesh("origPoints"), mesh("warpPoints"), 0);
	}

	@Test
	public void compareShowsTheOriginalWhileHeld() {
		View compare = editor.findViewById(R.id.compare);
		View original = editor.findViewById(R.id.image1);
		// Holding compare hides the warp view (GONE) and shows the original; releasing it puts the
		// original back to INVISIBLE.
		compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, original.getVisibility());
		assertEquals(View.GONE, warp.getVisibility());
		compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.INVISIBLE, original.getVisibility());
		assertEquals(View.VISIBLE, warp.getVisibility());
	}

	@Test
	public void nextSavesThePngAndOpensTheShareScreen() throws Exception {
		// The PNG must have the view's size, not the photo's 64x48.
		int width = warp.getWidth(), height = warp.getHeight();
		Intent share = AppDriver.save(editor);
		assertTrue(editor.isFinishing());
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		File saved = new File(share.getStringExtra("photourl"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"BodyShapeEditor"), saved.getParentFile());
		assertTrue(saved.getName().matches("Photo_\\d+\\.png"));
		BufferedImage png = ImageIO.read(saved);
		assertEquals(width, png.getWidth());
		assertEquals(height, png.getHeight());
		// The first broadcast must be the media scan of the file just saved.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}

	@Test
	public void aFailedSaveSaysSoAndKeepsTheEditorOpen() throws Exception {
		// A link to nothing stands where the folder goes, so mkdirs fails; then a file does.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"BodyShapeEditor");
		Files.createSymbolicLink(folder.toPath(), folder.toPath().resolveSibling("missing"));
		// A failed save starts nothing, so save returns null.
		assertNull(AppDriver.save(editor));
		assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.delete() && folder.createNewFile());
		assertNull(AppDriver.save(editor));
		assertEquals("Can't save image.", ShadowToast.getTextOfLatestToast());
		// Neither failure may close the editor.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void aViewOfAnotherShapeShowsTheWholePhoto() throws Exception {
		// A 320x480 view fits the 320x240 photo at scale 1, centred vertically: offsetY = (480 -
		// 240) / 2 = 120 and offsetX = 0.
		warp.layout(0, 0, 320, 480);
		warp.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(1, (Float) AppDriver.field(warp, "scale"), 0.001);
		assertEquals(0, (Float) AppDriver.field(warp, "offsetX"), 0.001);
		assertEquals(120, (Float) AppDriver.field(warp, "offsetY"), 0.001);
	}

	@Test
	public void upClosesTheEditor() {
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertTrue(editor.isFinishing());
	}

	/**
	 * InterstitialAd.loadAd as built here logs "No ad for" plus the unit id, so this shows the
	 * editor requested an interstitial ad for R.string.admob_int while being created.
	 */
	@Test
	public void adIsRequestedAtStart() {
		// The stand-in never fills, so the showAd after Restore's Yes and after a save shows nothing.
		assertEquals("No ad for " + editor.getString(R.string.admob_int),
				ShadowLog.getLogsForTag("Ads").get(0).msg);
	}

	@Test
	public void drawWarpOnSaveRendersIntoTheWarpBitmap() {
		// A bare Canvas has no bitmap; the test expects saving to fill the view's own warp bitmap
		// at the photo's 320x240 whatever canvas is passed.
		warp.drawWarp(new Canvas(), true);
		assertEquals(320, warp.getWarpBitmap().getWidth());
		assertEquals(240, warp.getWarpBitmap().getHeight());
	}
}
