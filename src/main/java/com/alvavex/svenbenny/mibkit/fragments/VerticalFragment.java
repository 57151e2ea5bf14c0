/*
 * Shows one vertical of an issue, or the overlay, in a WebView, and bridges that page's script and
 * the reader's EventBus in both directions. onCreate reads its position and overlay flag from the
 * arguments and copies what it needs from the parent ContentFragment's issue. onCreateView loads
 * the decrypted page, sets the bookmark icon from the favourites store, sets up the deck with any
 * saved slide, and registers for events; onDestroyView unregisters. Calls into the page go through
 * run, which builds a mib.function(...) script. Calls from the page arrive on PageBridge, which
 * posts events.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.ContentFragment;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

import org.json.JSONObject;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * One vertical of an issue: its page (verticals/&lt;folder&gt;/&lt;folder&gt;.html, in a WebView),
 * its deck of slides and its bookmark icon. Blocks, popups, media, triggers and slides are elements
 * of the page by id, acted on through the page script's {@code mib} object; the page reaches the
 * reader through the {@code app} object.
 */
public class VerticalFragment extends Fragment {
    static final String TAG = VerticalFragment.class.getSimpleName();

    public VerticalListElement element;
    /** The vertical's position in the issue; the overlay's is -1. */
    public int position;
    public String currentSlideId;
    /** True while this vertical is the one shown. */
    boolean active;
    int pageWidth;
    int pageHeight;
    /** The width of the hot zone strips, in page units. */
    int zoneOffset;
    private boolean overlay;
    private String guid;
    private String folder;
    private String key;
    private WebView page;

    public static VerticalFragment newInstance(int position, boolean overlay) {
        VerticalFragment fragment = new VerticalFragment();
        Bundle arguments = new Bundle();
        // The overlay is stored with position -1 whatever was passed, so it differs from the
        // position of every vertical.
        arguments.putInt("position", overlay ? -1 : position);
        arguments.putBoolean("overlay", overlay);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
        overlay = getArguments().getBoolean("overlay");
        // The parent must be the ContentFragment holding the issue; any other parent fails this
        // cast.
        MIBIssue issue = ((ContentFragment) getParentFragment()).issue;
        element = overlay ? issue.overlay : issue.verticals.get(position);
        guid = issue.guid;
        pageWidth = issue.pageWidth;
        pageHeight = issue.pageHeight;
        // Worked example: a page 768 wide gives hot zone strips 96 units wide.
        zoneOffset = issue.pageWidth / 8;
        // The key is built once here and used both for the page and for the deck's files.
        key = MibUtils.buildKey(issue.keyBase, issue.keySalt);
        // For example, an issue at /data/x with folder cover gives /data/x/verticals/cover, and
        // the page below is read from /data/x/verticals/cover/cover.html before decryption.
        folder = issue.basePath + File.separator + "verticals" + File.separator + element.folderName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mib_vertical, container, false);
        page = (WebView) view.findViewById(R.id.page);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setAllowFileAccess(true);
        // Exposed as app in the page's script, so a call such as app.jump(path) reaches
        // PageBridge.
        page.addJavascriptInterface(new PageBridge(), "app");
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureListener(this));
        // Returning false leaves the touch to the WebView, so scrolling and links still work while
        // the detector only watches for gestures.
        page.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
        page.loadUrl("file://" + MibUtils.getDecryptedPath(folder + File.separator + element.folderName + ".html", key));

        String issuePath = ((ContentFragment) getParentFragment()).issue.basePath;
        // The icon shows at full alpha when the favourites set for the issue folder holds this
        // position, and is fully transparent otherwise. For example, {"0","4"} shows it on
        // verticals 0 and 4.
        view.findViewById(R.id.bookmarkIcon).setAlpha(
                ContentFragment.favorites(getActivity(), issuePath).contains(String.valueOf(position)) ? 1F : 0F);

        if (element.getDeck() != null) {
            DeckViewPager deck = (DeckViewPager) view.findViewById(R.id.deckViewPager);
            deck.setVisibility(View.VISIBLE);
            deck.setDeck(element.getDeck(), folder, key);
            // A slide saved by IssueViewPager.onDetachedFromWindow is shown again.
            if (element.saveSlidePosition) {
                String saved = getActivity().getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE)
                        .getString("vertical_" + position + "_currentSlideId", null);
                // The loop keeps the last matching index. With no saved id, or no match, the
                // deck's current item is left alone and currentSlideId stays null.
                for (int i = 0; i < element.getDeck().slides.size(); i++) {
                    if (element.getDeck().slides.get(i).id.equals(saved)) {
                        // false skips the scroll animation.
                        deck.setCurrentItem(i, false);
                        currentSlideId = saved;
                    }
                }
            }
            // Added after the restore, so the setCurrentItem call above does not start a slide
            // through the listener.
            deck.addOnPageChangeListener(new SlideChangeListener(this));
        }
        // Sticky, so a jump to a block of this vertical posted before it existed reaches it.
        EventBus.getDefault().registerSticky(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(VerticalSelectedEvent event) {
        // The overlay is active on every selection. A vertical is active only when both the guid
        // and its position match.
        active = overlay || (guid.equals(event.mIssueGUID) && event.mPosition == position);
    }

    public void onEventMainThread(ScrollToBlockEvent event) {
        if (!overlay && event.mPosition == position) {
            // Removed before running, so the event is not delivered again when this or another
            // view registers later.
            EventBus.getDefault().removeStickyEvent(event);
            // The action may be null, and it then reaches the script as null.
            run("scrollToBlock", event.mBlockID, event.mAction);
        }
    }

    /** Scrolls the page to a block; "$top" is the top of the page. */
    public void scrollToBlock(String blockId) {
        run("scrollToBlock", blockId);
    }

    public void handlePopup(String popup, String action) {
        run("popup", popup, action);
    }

    public void handleMedia(String mediaId, String action) {
        run("media", mediaId, action);
    }

    public void handleTrigger(String triggerId) {
        run("trigger", triggerId);
    }

    /** A slide left behind is reset. */
    static void resetSlide(VerticalFragment fragment, Slide slide) {
        fragment.run("slide", slide.id, "reset");
    }

    /** The slide now shown is started and kept as the current one. */
    static void startSlide(VerticalFragment fragment, Slide slide) {
        // Recorded before the script call, so on the next change SlideChangeListener skips
        // resetting this id.
        fragment.currentSlideId = slide.id;
        fragment.run("slide", slide.id, "start");
    }

    /** Calls mib.&lt;function&gt;(arguments...) in the page's script. */
    private void run(String function, String... arguments) {
        // Worked example: run("popup", "p1", null) builds mib.popup("p1",null). JSONObject.quote
        // escapes quotes and backslashes, so each argument stays one string literal.
        StringBuilder script = new StringBuilder("mib.").append(function).append('(');
        for (int i = 0; i < arguments.length; i++) {
            script.append(i > 0 ? "," : "").append(arguments[i] == null ? "null" : JSONObject.quote(arguments[i]));
        }
        // evaluateJavascript must be called on the main thread, which the onEventMainThread
        // handlers and page change callbacks run on; the script's result is ignored.
        page.evaluateJavascript(script.append(')').toString(), null);
    }

    /** What the page's script calls as app.jump(path), app.popup(id, action) and so on. */
    final class PageBridge {
        /**
         * JavascriptInterface methods run on a WebView background thread. Each one only posts an
         * event, and main-thread subscribers act on it.
         */
        @JavascriptInterface
        public void jump(String path) {
            JumpEvent event = new JumpEvent();
            event.mPath = path;
            EventBus.getDefault().post(event);
        }

        @JavascriptInterface
        public void popup(String popup, String action) {
            PopupEvent event = new PopupEvent();
            event.mPopup = popup;
            event.mAction = action;
            EventBus.getDefault().post(event);
        }

        @JavascriptInterface
        public void media(String mediaId, String action) {
            MediaEvent event = new MediaEvent();
            event.mMediaId = mediaId;
            event.mAction = action;
            EventBus.getDefault().post(event);
        }

        @JavascriptInterface
        public void trigger(String triggerId) {
            TriggerEvent event = new TriggerEvent();
            event.mTriggerId = triggerId;
            EventBus.getDefault().post(event);
        }
    }
}
