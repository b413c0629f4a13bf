package com.syteria.reader.ui.reading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.audio.ParaAudioPlayer;
import com.syteria.reader.domain.book.AudioHitArea;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.ui.general.GlGallery;
import com.syteria.reader.ui.reading.gif.QzGifBroswer;
import com.syteria.reader.ui.reading.modelof3d.ModelCache;
import com.syteria.reader.ui.reading.modelof3d.Qz3dFrameLayout;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutPointView;
import com.syteria.reader.ui.reading.panoramicview.QzPanoramicBrowser;
import com.syteria.reader.ui.reading.panoramicview.SphereRenderer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The media of chapter 3 of the stand-in server's weather book, in ReadingController3 as
 * the frame builds it. What the device does last is played here: Robolectric's media player "plays"
 * any file for 6 s, glFrames draws the frames of a GL view's renderer as a device's GL thread
 * would.
 */
public class ReadingMediaTest extends ReadingTestBase {

	@Before
	public void decoder() {
		// the read-aloud player is one for the process: earlier tests' pages leave their listeners in it
		ParaAudioPlayer.getInstance().release();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(6000, 0);
			}
		});
	}

	/** Opens the weather book at chapter 3 (section null) or at a section of it, through its table of contents. */
	private void openAt(String section) throws Exception {
		open("weatherstation");
		lastPage();
		reading.jumpToToc(section(section));
		// the jump is done once a page past the book's first shows, rendered
		until(() -> reading.getPageIndex() > 0 && isPageReady());
		settle();
	}

	/** Chapter 3's entry in the weather book's table of contents (title null), or one of its sections'. */
	private TocNode section(String title) {
		TocNode chapter = reading.getDocument().getToc().getRoots()[2];
		TocNode target = title == null ? chapter : null;
		for (TocNode node : chapter.getChildren()) {
			if (node.getTitle().equals(title)) {
				target = node;
			}
		}
		return target;
	}

	@Test
	public void tapOnTheAudioAreaPlaysIt() throws Exception {
		openAt("风的声音");
		Rect area = audioArea();
		// shown before a tap: its poster (images/speaker.png, plain blue) is on the page
		Bitmap drawn = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
		readingView().draw(new Canvas(drawn));
		assertEquals(0xFF3070C0, drawn.getPixel(area.centerX(), area.centerY()));
		int shown = reading.getPageIndex();
		tap(area.centerX(), area.centerY());
		PopupWindow controller = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("播放中", ((TextView) controller.getContentView().findViewById(R.id.music_text_state)).getText().toString());
		// the tap is the audio's alone: no page turn, no menu (whose mode would release the player)
		assertTrue(controller.isShowing());
		assertEquals(shown, reading.getPageIndex());
	}

	@Test
	public void audioAreaShowsItsActiveImageWhilePlaying() throws Exception {
		openAt("风的声音");
		Rect area = audioArea();
		tap(area.centerX(), area.centerY());
		// playing: the area shows the audio's active image (images/speaker-on.png, plain green)
		Bitmap drawn = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
		readingView().draw(new Canvas(drawn));
		assertEquals(0xFF28A050, drawn.getPixel(area.centerX(), area.centerY()));
		// played out (6 s): its poster again
		wait(7000);
		pump(2);
		drawn.eraseColor(0);
		readingView().draw(new Canvas(drawn));
		assertEquals(0xFF3070C0, drawn.getPixel(area.centerX(), area.centerY()));
	}

	@Test
	public void readAloudTurnsThePageAtItsEnd() throws Exception {
		openAt(null);
		int first = reading.getPageIndex();
		tap(width() / 2f, height() / 2f);
		View play = find(activity.get().getWindow().getDecorView(), R.drawable.reading__reading_menu_bottom_view_epub__play_audio_normal);
		assertNotNull("no read-aloud button in the menu", play);
		play.performClick();
		pump(3);
		assertTrue(ParaAudioPlayer.getInstance().isActive());
		until(() -> reading.getPageIndex() != first);
		assertEquals(first + 1, reading.getPageIndex());
		// and reads on from the new page's paragraphs once its neighbours are laid out (on the
		// machine's clock; the player's clock hardly moves meanwhile)
		for (int i = 0; i < 400 && !ParaAudioPlayer.getInstance().isActive(); i++) {
			pump(3);
			wait(4);
		}
		assertTrue(ParaAudioPlayer.getInstance().isActive());
	}

	@Test
	public void readAloudPausedWhileItLoadsStaysPaused() throws Exception {
		// a decoder that takes ten seconds to get the audio ready
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(6000, 10000);
			}
		});
		openAt(null);
		tap(width() / 2f, height() / 2f);
		find(activity.get().getWindow().getDecorView(), R.drawable.reading__reading_menu_bottom_view_epub__play_audio_normal).performClick();
		until(() -> ParaAudioPlayer.getInstance().isActive());
		reading.pauseAudio();
		wait(11000);
		assertFalse(ParaAudioPlayer.getInstance().isActive());
	}

	@Test
	public void galleryOpensFullscreenMovesOneImageASwipeAndOpensAgain() throws Exception {
		openAt("云的相册");
		GalleryView inline = child(GalleryView.class);
		assertNotNull("no gallery on the page", inline);
		tapOn(inline);
		Dialog dialog = ShadowDialog.getLatestDialog();
		GlGallery gallery = first(dialog.getWindow().getDecorView(), GlGallery.class);
		assertEquals(GlGallery.GalleryStatus.Watching, gallery.getGlGalleryStatus());
		glFrames(gallery, 30);
		swipeOn(dialog, width() * 0.8f, width() * 0.1f, height() / 2f);
		glFrames(gallery, 30);
		swipeOn(dialog, width() * 0.8f, width() * 0.1f, height() / 2f);
		glFrames(gallery, 30);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		glFrames(gallery, 30);
		assertFalse(dialog.isShowing());
		// the page's own gallery now shows the image the full-screen one was left on
		assertEquals(2, reading.getPageDrawable().getTextRun(0).getActiveCell());
		// the closed gallery recycled only its own copies, not the page's images
		tapOn(child(GalleryView.class));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gifRunsItsFrames() throws Exception {
		openAt("下雨了");
		QzGifBroswer gif = child(QzGifBroswer.class);
		assertNotNull("no GIF on the page", gif);
		Set<Integer> frames = new HashSet<Integer>();
		// the framework's decoder plays GIFs on the machine's clock (a busy one may skip a frame between looks)
		for (int i = 0; i < 100 && frames.size() < 3; i++) {
			Bitmap bitmap = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
			gif.draw(new Canvas(bitmap));
			frames.add(bitmap.getPixel(gif.getWidth() / 2, gif.getHeight() / 2));
			pump(1);
			Thread.sleep(120);
		}
		assertEquals(3, frames.size());
	}

	@Test
	public void calloutPointOpensItsCell() throws Exception {
		openAt("观测场地图");
		QzMultiCalloutPointView point = child(QzMultiCalloutPointView.class);
		assertNotNull("no callout point on the page", point);
		tapOn(point);
		assertEquals(View.VISIBLE, point.cellView.getVisibility());
		assertEquals(1f, point.cellView.getAlpha(), 0f);
		assertTrue(((ImageView) point.cellView.contentView).getDrawable() instanceof GifDrawable);
	}

	@Test
	public void modelFilesAreExtractedForTheRenderer() throws Exception {
		openAt("风向标");
		Qz3dFrameLayout model = child(Qz3dFrameLayout.class);
		assertNotNull("no 3D model on the page", model);
		File file = new File(ModelCache.cacheDir, "vane.obj");
		file.delete();
		tapOn(model.findViewWithTag("playbtn"));
		assertTrue(file.isFile());
	}

	@Test
	public void panoramaOpensOnItsSphere() throws Exception {
		openAt("山顶全景");
		QzPanoramicBrowser panorama = child(QzPanoramicBrowser.class);
		assertNotNull("no panorama on the page", panorama);
		GLSurfaceView sphere = first(panorama, GLSurfaceView.class);
		assertTrue(renderer(sphere) instanceof SphereRenderer);
		// its program is built from the shader assets, its texture from the book's picture
		glFrames(sphere, 3);
		int width = sphere.getLayoutParams().width;
		tapOn(panorama);
		assertTrue(sphere.getLayoutParams().width != width);
		// the panorama grows to fill the page's width
		assertTrue(String.valueOf(panorama.getScaleX()), panorama.getScaleX() > 1f);
	}

	@Test
	public void sequencePlaysItsFramesUnderADrag() throws Exception {
		openAt("日落");
		SequenceImageView frames = child(SequenceImageView.class);
		assertNotNull("no image sequence on the page", frames);
		int[] at = new int[2];
		int[] origin = new int[2];
		frames.getLocationInWindow(at);
		readingView().getLocationInWindow(origin);
		float y = at[1] - origin[1] + frames.getHeight() / 2f;
		assertEquals(0xFFFAC85A, shown(frames));
		swipe(at[0] - origin[0] + 10, at[0] - origin[0] + frames.getWidth() - 10, y);
		// the drag has stepped through to the last frame (sunset4.png), and the seek bar follows
		assertEquals(0xFF5A326E, shown(frames));
		assertEquals(3, ((SequenceLayout) frames.getParent()).progressBar.getProgress());
	}

	@Test
	public void audioTimesAreNotShiftedByTheTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			openAt("风的声音");
			Rect area = audioArea();
			tap(area.centerX(), area.centerY());
			wait(1500);
			pump(2);
			View controller = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			// the 6 s the player reports, as minutes and seconds
			assertEquals("00:06", ((TextView) controller.findViewById(R.id.musicplayer_view__righttime)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The bounds of the first audio area on the shown page, searched in 8 px steps. */
	private Rect audioArea() {
		PageDrawable page = reading.getPageDrawable();
		Rect area = null;
		for (int y = 0; y < height() && area == null; y += 8) {
			for (int x = 0; x < width() && area == null; x += 8) {
				AudioHitArea hit = page.getAudioHitAt(new Point(x, y));
				area = hit == null ? null : hit.bounds;
			}
		}
		assertNotNull("no audio area on the page", area);
		return area;
	}

	/** What a device does once the player's surface is shown: it makes the surface. */
	private static void createSurface(SurfaceView surface) {
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	private static int shown(ImageView view) {
		Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void videoPlaysInlineGoesFullscreenAndPauses() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		openAt("山谷的风");
		Rect video = reading.getPageDrawable().getMarginRect(0);
		tap(video.centerX(), video.centerY());
		SurfaceView surface = (SurfaceView) readingView().findViewById(R.id.general__videoplayer_view__videoview);
		assertNotNull("no player over the page", surface);
		// a device makes the player's surface once it is shown; then the book's file is cached and played
		createSurface(surface);
		settle();
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/books/weatherstation/OEBPS/media/breeze.mp4").toPath()),
				Files.readAllBytes(new File(MediaCache.getInstance().getCachePath()).toPath()));
		readingView().findViewById(R.id.general__videoplayer_view__sizechange).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.get().getRequestedOrientation());
		readingView().findViewById(R.id.general__videoplayer_view__statusicon).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	@Test
	public void videoToggledWhileItPreparesPlaysOncePrepared() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// as a device's player: a call in a wrong state ends in an error
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				players.add(shadow);
			}
		});
		// a decoder that takes ten seconds to get the video ready
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(6000, 10000);
			}
		});
		openAt("山谷的风");
		Rect video = reading.getPageDrawable().getMarginRect(0);
		tap(video.centerX(), video.centerY());
		SurfaceView surface = (SurfaceView) readingView().findViewById(R.id.general__videoplayer_view__videoview);
		createSurface(surface);
		settle();
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
		// the same video selected again toggles its playback
		reading.onVideoSelected(reading.getPageDrawable().getVideoInfo(0), video, 0);
		wait(11000);
		pump(3);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void layeredAnimationPlaysWhenItsPageShows() throws Exception {
		// the contents' jump from page 10: the render the page's layout starts ends, undrawn, and the page
		// plays; the render its first draw starts ends after that (as on a device) and builds its views anew
		openAt("云的相册");
		reading.jumpToToc(section("放风筝"));
		for (int i = 0; i < 1200 && !isPageReady(); i++) {
			wait(50);
			Thread.sleep(50);
		}
		wait(100);
		settle();
		QzAnimationFramelayout animation = child(QzAnimationFramelayout.class);
		assertNotNull("no animation on the page", animation);
		settle(); // the layers' animation plays out on the app's clock
		Rect area = animation.getAnimationBounds();
		QzAnimationImageView kite = (QzAnimationImageView) animation.getChildAt(0);
		QzAnimationImageView cloud = (QzAnimationImageView) animation.getChildAt(1);
		assertNotNull(kite.getDrawable());
		// the kite has slid from the lower left to the upper right, the cloud has faded
		assertEquals(0.75f * area.width(), kite.getX(), 1f);
		assertEquals(0.1f * area.height(), kite.getY(), 1f);
		assertEquals(0.3f, cloud.getAlpha(), 0.01f);
		// a swipe across it is the animation's, not a page turn
		int page = reading.getPageIndex();
		swipe(area.right - 10, area.left + 10, area.centerY());
		assertEquals(page, reading.getPageIndex());
	}

	/** A one-finger drag on a dialog's window, in 8 steps of 16 ms. */
	private void swipeOn(Dialog dialog, float x0, float x1, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 8; i++) {
			wait(16);
			dialog.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
		}
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
		pump(2);
	}

	/** Taps the middle of a view as a finger on the reading view would. */
	private void tapOn(View target) throws Exception {
		int[] at = new int[2];
		int[] origin = new int[2];
		target.getLocationInWindow(at);
		readingView().getLocationInWindow(origin);
		tap(at[0] - origin[0] + target.getWidth() / 2f, at[1] - origin[1] + target.getHeight() / 2f);
	}

	private static GLSurfaceView.Renderer renderer(GLSurfaceView view) throws Exception {
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (GLSurfaceView.Renderer) field.get(view);
	}

	/** A device's GL thread: the surface is made, then frames are drawn 16 ms apart. */
	private void glFrames(GLSurfaceView view, int count) throws Exception {
		GLSurfaceView.Renderer renderer = renderer(view);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(null);
			pump(1);
			wait(16);
		}
	}

	/** The shown page's element view of a type, once the page is ready (a late relayout builds it again). */
	private <T extends View> T child(Class<T> type) throws Exception {
		until(() -> isPageReady() && first(reading.getReadingHost().getCurrentPage(), type) != null);
		return first(reading.getReadingHost().getCurrentPage(), type);
	}

	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The image view showing a drawable resource. */
	private static View find(View view, int drawable) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), drawable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
