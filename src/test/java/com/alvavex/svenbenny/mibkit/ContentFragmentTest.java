/*
 * Exercises the issue reader on the sample issue under Robolectric. Each test opens a
 * ContentFragment on the sample folder inside a bare FragmentActivity and drives it with touches,
 * pager calls and posted EventBus events. It then checks the pager position, sticky events, shared
 * preferences, the last JavaScript each page's WebView evaluated, and pixels of scrubber
 * thumbnails. After each test, close destroys the activity and clears sticky events, so one test's
 * selection does not leak into the next. Helpers idle the main looper for half a second after each
 * step, so posted and delayed work runs.
 */
package com.alvavex.svenbenny.mibkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make bitmaps and canvases hold real pixels, which the thumbnail checks and the
 * frames drawn after a swipe both need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentFragmentTest {
    /**
     * Absolute, so the path the reader stores in its preferences can be compared to it as a plain
     * string.
     */
    static final String SAMPLE = new File("stubs/backend/data/issues/sample").getAbsolutePath();
    private ActivityController<FragmentActivity> controller;
    private ContentFragment reader;
    private IssueViewPager pager;

    private void open() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        reader = ContentFragment.newInstance(SAMPLE);
        // commitNow adds the fragment at once, so its view exists when idle lets queued work run.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
        idle();
        pager = (IssueViewPager) reader.getView().findViewById(R.id.issueViewPager);
    }

    private static void idle() {
        // idleFor moves the paused main looper's clock ahead 500 ms, running tasks delayed up to
        // that time as well as those already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private VerticalFragment page(int position) {
        return ((IssueViewerAdapter) pager.getAdapter()).getFragment(position);
    }

    private static String script(VerticalFragment fragment) {
        // The shadow WebView keeps only the last script passed to evaluateJavascript, so only the
        // most recent call on that page can be checked.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.page)).getLastEvaluatedJavascript();
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        idle();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
        // Sticky events stay on the default EventBus between tests, so they are removed here.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void pageChangeIsReported() {
        open();
        assertEquals(SAMPLE, controller.get().getSharedPreferences(ContentFragment.PREFS, 0).getString("issue", null));
        assertEquals(0, EventBus.getDefault().getStickyEvent(VerticalSelectedEvent.class).mPosition);
        pager.setCurrentItem(1);
        // The sticky event is replaced on each page change, so reading it again gives the new
        // position and the issue's GUID.
        VerticalSelectedEvent selected = EventBus.getDefault().getStickyEvent(VerticalSelectedEvent.class);
        assertEquals(1, selected.mPosition);
        assertEquals("sample-issue", selected.mIssueGUID);
    }

    private void tap(float x, float y) {
        WebView web = (WebView) page(pager.getCurrentItem()).getView().findViewById(R.id.page);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap, not a drag or a long press.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void tapInAHotZoneTurnsThePageAndElsewhereTogglesTheScrubber() {
        open();
        int width = controller.get().getResources().getDisplayMetrics().widthPixels;
        // Two pixels from the right edge falls in the forward hot zone and two from the left in
        // the back zone. The middle of the width toggles the scrubber instead.
        tap(width - 2, 200);
        assertEquals(1, pager.getCurrentItem());
        tap(2, 200);
        assertEquals(0, pager.getCurrentItem());
        Gallery scrubber = (Gallery) reader.getView().findViewById(R.id.scrubber);
        tap(width / 2, 200);
        assertEquals(View.VISIBLE, scrubber.getVisibility());
        // Clicking the scrubber item at position 1 moves the reader to vertical 1.
        scrubber.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    private void jump(String path, int position) {
        JumpEvent jump = new JumpEvent();
        jump.mPath = path;
        jump.mVerticalPosition = position;
        post(jump);
    }

    @Test
    public void jumpsFollowTheirPaths() {
        open();
        // The sample has two verticals: /$next on the last stays on 1, and /$previous on the first
        // stays on 0.
        jump("/$next", -1);
        assertEquals(1, pager.getCurrentItem());
        jump("/$next", -1);
        assertEquals(1, pager.getCurrentItem());
        jump("/$previous", -1);
        jump("/$previous", -1);
        assertEquals(0, pager.getCurrentItem());
        jump("/$last", -1);
        assertEquals(1, pager.getCurrentItem());
        jump("/$first", -1);
        assertEquals(0, pager.getCurrentItem());
        // An empty vertical part keeps the current page and scrolls it to the named block; a bare
        // slash scrolls to $top.
        jump("//welcome", -1);
        assertEquals("mib.scrollToBlock(\"welcome\")", script(page(0)));
        jump("/", -1);
        assertEquals("mib.scrollToBlock(\"$top\")", script(page(0)));
        // The path names the vertical, then a block, then one more part, which reaches the page
        // script as a second argument.
        jump("/feature/story/play", -1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("mib.scrollToBlock(\"story\",\"play\")", script(page(1)));
        // With a null path, mVerticalPosition picks the vertical.
        jump(null, 0);
        assertEquals(0, pager.getCurrentItem());
        // A path without a leading slash, an unknown vertical and an out-of-range position all
        // leave the reader on vertical 0.
        jump("feature", -1);
        jump("/missing", -1);
        jump(null, 5);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void popupMediaAndTriggerReachThePageAndTheOverlay() {
        open();
        OverlayViewPager overlayPager = (OverlayViewPager) reader.getView().findViewById(R.id.overlay);
        VerticalFragment overlay = ((OverlayAdapter) overlayPager.getAdapter()).getFragment(0);
        PopupEvent popup = new PopupEvent();
        popup.mPopup = "credits";
        popup.mAction = "show";
        // A popup reaches both the current page and the overlay page.
        post(popup);
        assertEquals("mib.popup(\"credits\",\"show\")", script(page(0)));
        assertEquals("mib.popup(\"credits\",\"show\")", script(overlay));
        com.alvavex.svenbenny.mibkit.events.MediaEvent media = new com.alvavex.svenbenny.mibkit.events.MediaEvent();
        media.mMediaId = "video";
        media.mAction = "play";
        post(media);
        assertEquals("mib.media(\"video\",\"play\")", script(overlay));
        // With the overlay hidden, the trigger reaches only the page, so the overlay's last script
        // is still the media call.
        overlayPager.setVisibility(View.GONE);
        com.alvavex.svenbenny.mibkit.events.TriggerEvent trigger = new com.alvavex.svenbenny.mibkit.events.TriggerEvent();
        trigger.mTriggerId = "fireworks";
        post(trigger);
        assertEquals("mib.trigger(\"fireworks\")", script(page(0)));
        assertEquals("mib.media(\"video\",\"play\")", script(overlay));
    }

    @Test
    public void longPressTogglesTheBookmark() {
        open();
        View bookmark = page(0).getView().findViewById(R.id.bookmarkIcon);
        // A long press marks the current vertical: the bookmark icon becomes opaque and index "0"
        // is stored among the issue's favorites. A second press makes the icon clear again.
        post(new LongPressEvent());
        assertEquals(1F, bookmark.getAlpha(), 0F);
        assertTrue(ContentFragment.favorites(controller.get(), SAMPLE).contains("0"));
        post(new LongPressEvent());
        assertEquals(0F, bookmark.getAlpha(), 0F);
    }

    /** Swipes leftwards across the reader's root view, at the height y, from off the pager's edge. */
    private void swipe(float y) {
        View root = reader.getView();
        float width = root.getWidth();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Eleven events 10 ms apart move x from 80% of the width down to 10% (0.8 - 0.07 * 10
            // = 0.1), a leftward drag across 70% of the root.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, action, width * (0.8f - 0.07f * i), y, 0));
        }
        idle();
        // Two frames, drawn as the device would, settle the pagers' scrolling.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(frame);
        root.draw(frame);
    }

    @Test
    public void deckSlidesStartAndTheirPositionOutlivesTheReader() {
        open();
        // A swipe at a third of the height turns the issue pager. The next swipe, 20 pixels above
        // the bottom, lands on the deck inside vertical 1 and moves that instead.
        swipe(reader.getView().getHeight() / 3f);
        assertEquals(1, pager.getCurrentItem());
        DeckViewPager deck = (DeckViewPager) page(1).getView().findViewById(R.id.deckViewPager);
        swipe(reader.getView().getHeight() - 20);
        assertEquals(1, deck.getCurrentItem());
        // Choosing slide 2 makes the page record the slide's id and run its start script.
        deck.setCurrentItem(2);
        idle();
        assertEquals("outro", page(1).currentSlideId);
        assertEquals("mib.slide(\"outro\",\"start\")", script(page(1)));

        // Removing the reader saves each vertical's slide under a key built from its index, here
        // vertical_1_currentSlideId.
        controller.get().getSupportFragmentManager().beginTransaction().remove(reader).commitNow();
        assertEquals("outro", controller.get().getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", 0)
                .getString("vertical_1_currentSlideId", null));
        // A new reader on the same issue reads that value back and opens the deck at the saved
        // slide.
        reader = ContentFragment.newInstance(SAMPLE);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commitNow();
        idle();
        pager = (IssueViewPager) reader.getView().findViewById(R.id.issueViewPager);
        deck = (DeckViewPager) page(1).getView().findViewById(R.id.deckViewPager);
        assertEquals("outro", deck.getCurrentSlide().id);
    }

    /** The thumbnail of a vertical, as a pixel colour per point: a tag of its strongest channel. */
    private static String thumbnail(MIBIssue issue, int position, int... points) {
        // The gallery serves only as the parent passed to getView.
        Gallery gallery = new Gallery(RuntimeEnvironment.getApplication());
        View view = new ScrubberAdapter(RuntimeEnvironment.getApplication().getResources(), issue).getView(position, null, gallery);
        Bitmap bitmap = ((BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
        StringBuilder colours = new StringBuilder();
        // points holds x, y pairs, so six numbers give three letters.
        for (int i = 0; i < points.length; i += 2) {
            int pixel = bitmap.getPixel(points[i], points[i + 1]);
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // A point gives "-" when the pixel is more than half transparent or every channel is
            // under 64. Otherwise it gives the strongest channel, and a tie goes to the later of
            // r, g, b. For example, (200, 40, 90) gives r.
            colours.append(Color.alpha(pixel) < 128 || Math.max(r, Math.max(g, b)) < 64 ? "-"
                    : r > g && r > b ? "r" : g > b ? "g" : "b");
        }
        return colours.toString();
    }

    @Test
    public void scrubberThumbnailsCropToThePageAndLayTheOverlay() throws IOException {
        MIBIssue issue = MIBIssue.load(new File(SAMPLE));
        assertEquals("-br", thumbnail(issue, 0, 5, 50, 50, 50, 50, 5));
        issue.overlay = null;
        // Dropping the overlay turns the third point from r to b, so the red there comes from the
        // overlay.
        assertEquals("-bb", thumbnail(issue, 0, 5, 50, 50, 50, 50, 5));
        issue.centerCrop = false;
        // Turning off center crop fills the first point, which was blank while cropping.
        assertEquals("bbb", thumbnail(issue, 0, 5, 50, 50, 50, 50, 5));
        assertEquals("gg", thumbnail(issue, 1, 5, 50, 50, 50));
    }
}
