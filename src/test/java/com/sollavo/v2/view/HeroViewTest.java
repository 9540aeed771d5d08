/*
 * Tests HeroView under Robolectric. Each test builds SplashActivity, mounts a HeroView at 400x300,
 * and serves a 64x64 red PNG from a local MockWebServer, with a 404 for /bad.png. The tests then
 * check texts, visibilities, measured heights, drawn pixels and the models bound to the like bar.
 * Image loads run off the main thread, so await alternates between advancing the paused main
 * looper and sleeping in real time. tearDown restores the default locale and stops the server.
 */
package com.sollavo.v2.view;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bralevio.v2.rc.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.sollavo.core.models.*;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.utils.ImageUtils;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeroViewTest {
    /**
     * Pixel value the centre of the image view must reach once an image load fails.
     */
    private static final int LOGO = 0xFF1E5AC8;
    /**
     * JUnit builds a new instance for each test, so this holds the default from before the test,
     * which rtlLocaleInflatesRtlLayout changes.
     */
    private final Locale locale = Locale.getDefault();
    private final MockWebServer server = new MockWebServer();
    private SplashActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The PNG is encoded once; dispatch hands out a clone each time because reading a Buffer
        // consumes its bytes, and sharing one would leave later responses empty.
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Buffer png = new Buffer();
        red.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only /bad.png fails, and every other path gets the same PNG, so the tests tell
                // loads apart by request path and count.
                return r.getPath().equals("/bad.png") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(png.clone());
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        server.shutdown();
    }

    /**
     * idle(0) runs main-looper tasks already due, so work posted while the view was attached
     * finishes before a test looks at it.
     */
    private HeroView hero() {
        HeroView h = new HeroView(activity);
        activity.setContentView(h, new ViewGroup.LayoutParams(400, 300));
        idle(0);
        return h;
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Up to 200 rounds of 50 ms each, about 10 s of real time. The sleep lets network and decode
     * threads progress, idle delivers what they post to the main looper, and the final assert
     * fails if the condition never held.
     */
    private static void await(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Draws the image view into a bitmap of its own size and returns the middle pixel, so it
     * checks what is rendered rather than what is set.
     */
    private static int centre(HeroView h) {
        RatioImageView v = h.getImageView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    /**
     * Re-measures at exactly 400x300. With ratio 2 the image height is 400 / 2 = 200; a post
     * without a ratio expects 225, which is 400 × 9 / 16.
     */
    private static int imageHeight(HeroView h) {
        h.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, EXACTLY));
        return h.getImageView().getMeasuredHeight();
    }

    /**
     * getDeclaredField finds only fields declared on LikeView itself, not inherited ones.
     */
    private static Object bound(HeroView h, String n) throws Exception {
        java.lang.reflect.Field f = LikeView.class.getDeclaredField(n);
        f.setAccessible(true);
        return f.get(h.findViewById(R.id.hero_like_view));
    }

    private static int vis(HeroView h, int id) {
        return h.findViewById(id).getVisibility();
    }

    /**
     * A null subtitle means the subtitle view must not be VISIBLE; its text is then ignored.
     */
    private static void assertTexts(HeroView h, String title, String subtitle) {
        assertEquals(title, ((TextView) h.findViewById(R.id.hero_title)).getText().toString());
        TextView sub = h.findViewById(R.id.hero_subtitle);
        assertEquals(subtitle, sub.getVisibility() == VISIBLE ? sub.getText().toString() : null);
    }

    @Test
    public void setShowShowsTextsImageAndBindsLikeBar() throws Exception {
        HeroView h = hero();
        ShowModel show = new ShowModel(new JSONObject()
                .put("name", "N").put("summary", "S").put("description", "D").put("image_url", url("/a.png")));
        h.setShow(show);
        assertTexts(h, "N", "S");
        // takeRequest blocks until a request arrives, so the count is awaited first.
        await(() -> server.getRequestCount() == 1);
        assertEquals("/a.png", server.takeRequest().getPath());
        assertSame(show, bound(h, "mShow"));
        // Given an explicit URL, the hero loads that URL instead of image_url and shows
        // description as the subtitle, not summary.
        h.setShow(show, url("/b.png"));
        assertTexts(h, "N", "D");
        await(() -> server.getRequestCount() == 2);
        assertEquals("/b.png", server.takeRequest().getPath());
        h.setShow(new ShowModel(new JSONObject().put("name", "E")), url("/b.png"));
        // With neither summary nor description, the subtitle is hidden.
        assertTexts(h, "E", null);
    }

    @Test
    public void setSongAndSetPost() throws Exception {
        HeroView h = hero();
        SongModel song = new SongModel(new JSONObject().put("title", "T").put("artist", "A"));
        h.setSong(song);
        assertTexts(h, "T", "A");
        assertSame(song, bound(h, "mSong"));
        PostModel post = new PostModel(new JSONObject().put("title", "P").put("subtitle", "Q")
                .put("image_ratio", 2).put("song", new JSONObject().put("title", "x")));
        h.setPost(post);
        assertTexts(h, "P", "Q");
        assertEquals(200, imageHeight(h));
        // A post binds its nested song to the like bar, not the post itself.
        assertSame(post.getSong(), bound(h, "mSong"));
        assertEquals(VISIBLE, vis(h, R.id.hero_like_view));
        h.setPost(new PostModel(new JSONObject().put("title", "R")));
        assertEquals(225, imageHeight(h));
        assertEquals(GONE, vis(h, R.id.hero_like_view));
    }

    /**
     * Inflates a fresh hero on each call, so a locale change before the call takes effect; the
     * mask keeps only the horizontal gravity bits.
     */
    private int titleGravity() {
        return ((TextView) hero().findViewById(R.id.hero_title)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void rtlLocaleInflatesRtlLayout() {
        assertNotEquals(Gravity.RIGHT, titleGravity());
        Locale.setDefault(new Locale("ar"));
        assertEquals(Gravity.RIGHT, titleGravity());
    }

    @Test
    public void viewTogglesTitleIconAndConfigureHeroImage() {
        HeroView h = hero();
        h.setShowInfoVisibility(false);
        h.hideLikeView();
        assertEquals(GONE, vis(h, R.id.about_show));
        // The like bar container becomes INVISIBLE, not GONE, so it keeps its space.
        assertEquals(INVISIBLE, vis(h, R.id.newHeroLikeBarContainer));
        h.setShowInfoVisibility(true);
        h.showLikeView();
        assertEquals(VISIBLE, vis(h, R.id.about_show));
        assertEquals(VISIBLE, vis(h, R.id.newHeroLikeBarContainer));
        h.setTitleIcon(R.drawable.ic_launcher);
        assertEquals(48, h.findViewById(R.id.hero_subtitle).getPaddingRight());
        h.getImageView().setImageRatio(2);
        h.configureHeroImage();
        // The height stays at 200 after 199 ms and reaches the full 300 at 200 ms, so
        // configureHeroImage applies its change through a 200 ms delayed main-looper task.
        idle(199);
        assertEquals(200, imageHeight(h));
        idle(1);
        assertEquals(300, imageHeight(h));
    }

    @Test
    public void servedImageIsShown() throws Exception {
        HeroView h = hero();
        h.setImageRatio(2);
        h.setImage(url("/a.png"));
        await(() -> centre(h) == Color.RED);
        // Without blur, the image view gets no background.
        assertNull(h.getImageView().getBackground());
    }

    @Test
    public void blurBackgroundFitsImageAndSetsBlurredCopy() throws Exception {
        HeroView h = hero();
        h.setBlurBackground(true);
        h.setImage(url("/a.png"));
        await(() -> h.getImageView().getBackground() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) h.getImageView().getBackground()).getBitmap();
        // The blurred copy is 160x90 even though the served image is 64x64, so its size does not
        // follow the source.
        assertEquals("160x90", b.getWidth() + "x" + b.getHeight());
        assertEquals(ScalingUtils.ScaleType.FIT_CENTER, h.getImageView().getHierarchy().getActualImageScaleType());
        h.getImageView().setController(null); // once no view shows the image, nothing holds it
        idle(0);
        // idle(0) lets release work posted to the main looper run before the cache is checked.
        assertEquals(0, ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount());
    }

    @Test
    public void failedImageShowsLogoAndCanBeRetried() throws Exception {
        HeroView h = hero();
        h.setImageRatio(2);
        h.setImage(url("/bad.png"));
        await(() -> centre(h) == LOGO);
        h.setImage(url("/bad.png"));
        // The second load of the same failing URL reaches the server again, so the failure is not
        // served from a cache.
        await(() -> server.getRequestCount() == 2);
    }

    @Test
    public void blurIsSizedAndBlurs() {
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // The default Paint is opaque black, so the left half is black and the right half white.
        new Canvas(b).drawRect(0, 0, 160, 180, new Paint());
        Bitmap out = new ImageUtils(activity).getBlurredBackground(b, 160, 90);
        // Pixel (0,45) lies far from the edge and stays pure black. Pixel (80,45) sits on the
        // halved boundary, where the blur mixes both colours, so its red is strictly between 0 and
        // 255.
        assertEquals(Color.BLACK, out.getPixel(0, 45));
        int red = Color.red(out.getPixel(80, 45));
        assertTrue(red > 0 && red < 255);
    }

    @Test
    public void ratioImageViewWithoutRatioKeepsMeasuredHeight() {
        RatioImageView v = new RatioImageView(activity);
        v.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, EXACTLY));
        // With no ratio set, the exact height spec of 300 is kept.
        assertEquals(300, v.getMeasuredHeight());
    }
}
