/*
 * Builds the reader for one issue folder, passed as the "issue" argument. onCreate loads the issue
 * and records its folder as the last opened. onCreateView wires the page pager, the optional
 * overlay pager and the scrubber gallery. The fragment listens on the default EventBus from view
 * creation until the view is destroyed. VerticalSelectedEvent updates currentPosition, which a
 * single tap uses to position the scrubber and a long press uses to toggle the favourite. A
 * scrubber click posts a JumpEvent. Favourites live in shared preferences, as a string set per
 * issue folder.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The reader: the issue of the folder it is given, its pages in an IssueViewPager, the overlay
 * above them, and the scrubber of thumbnails that a single tap shows and hides. A long press marks
 * or unmarks the vertical shown as a favourite of the issue.
 */
public class ContentFragment extends Fragment {
    /** The preferences of the last opened issue (key "issue": its folder). */
    public static final String PREFS = ContentFragment.class.getName();
    /** The favourites store: per issue folder, the positions of its favourite verticals. */
    public static final String FAVORITES = "com.alvavex.svenbenny.mibkit.Favorites";

    public MIBIssue issue;
    private Gallery scrubber;
    private int currentPosition;

    /**
     * The folder path goes in the arguments so that the fragment is rebuilt with it after a
     * restore.
     */
    public static ContentFragment newInstance(String issuePath) {
        ContentFragment fragment = new ContentFragment();
        Bundle arguments = new Bundle();
        arguments.putString("issue", issuePath);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns a copy, because a set from getStringSet must not be modified; callers may edit the
     * copy and store it back. An issue with no entry gives an empty set.
     */
    public static Set<String> favorites(Context context, String issuePath) {
        return new HashSet<>(context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE)
                .getStringSet(issuePath, new HashSet<String>()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String path = getArguments().getString("issue");
        try {
            // An unreadable folder throws IllegalArgumentException, so the reader fails to open
            // instead of showing an empty issue.
            issue = MIBIssue.load(new File(path));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // Written only after a successful load, so the preference never names a folder that failed
        // to load here.
        getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("issue", path).apply();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mib_content, container, false);
        IssueViewPager pager = (IssueViewPager) view.findViewById(R.id.issueViewPager);
        pager.setMIBIssue(issue);
        pager.setAdapter(new IssueViewerAdapter(getChildFragmentManager(), issue));
        // The overlay pager gets an adapter and is made visible only when export.xml had an
        // overlay element.
        if (issue.overlay != null) {
            OverlayViewPager overlay = (OverlayViewPager) view.findViewById(R.id.overlay);
            overlay.setAdapter(new OverlayAdapter(getChildFragmentManager(), issue));
            overlay.setVisibility(View.VISIBLE);
        }
        scrubber = (Gallery) view.findViewById(R.id.scrubber);
        scrubber.setAdapter(new ScrubberAdapter(getResources(), issue));
        // A click posts a JumpEvent with the thumbnail's position and no path, so the jump goes by
        // position.
        scrubber.setOnItemClickListener((parent, item, position, id) -> {
            JumpEvent jump = new JumpEvent();
            jump.mVerticalPosition = position;
            EventBus.getDefault().post(jump);
        });
        // Registered here and unregistered in onDestroyView, so the handlers below run only while
        // views such as scrubber exist.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(VerticalSelectedEvent event) {
        // Events for other issues, and negative positions (-1 when another issue is shown), leave
        // currentPosition as it was.
        if (issue.guid.equals(event.mIssueGUID) && event.mPosition >= 0) {
            currentPosition = event.mPosition;
        }
    }

    public void onEventMainThread(SingleTapEvent event) {
        if (scrubber.getVisibility() == View.VISIBLE) {
            scrubber.setVisibility(View.GONE);
        } else {
            // Selecting before showing makes the scrubber open on the thumbnail of the vertical
            // being read.
            scrubber.setSelection(currentPosition);
            scrubber.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(LongPressEvent event) {
        Set<String> favorites = favorites(getActivity(), issue.basePath);
        String position = String.valueOf(currentPosition);
        FavoriteEvent favorite = new FavoriteEvent();
        favorite.mVerticalPosition = currentPosition;
        // add returns false when the position is already present, so each long press toggles it.
        // For example, favourites {"2"} with currentPosition 2 give mType 0, and "2" is removed,
        // leaving {}. With currentPosition 3 they give mType 1 and {"2","3"}.
        favorite.mType = favorites.add(position) ? 1 : 0;
        if (favorite.mType == 0) {
            favorites.remove(position);
        }
        // The edited copy is written back under the issue folder before the event is posted. apply
        // updates the in-memory preferences at once, so later favourites reads see it.
        getActivity().getSharedPreferences(FAVORITES, Context.MODE_PRIVATE).edit().putStringSet(issue.basePath, favorites).apply();
        EventBus.getDefault().post(favorite);
    }
}
