/*
 * Checks the main screen's home list under Robolectric. setUp launches the main activity, takes
 * its RecyclerView and SongAdapter, and waits until the adapter reports DONE_CHUNK before any test
 * reads a row. rowText creates and binds a fresh view holder for one position, so a row can be
 * read whether or not it is on screen. The tests then check the first page of ten lessons and the
 * paging that scrolling to the end starts.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.utils.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    private RecyclerView list;
    private SongAdapter adapter;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        list = (RecyclerView) AppHost.launchMain().findViewById(R.id.recycle_view_song);
        adapter = (SongAdapter) list.getAdapter();
        // Every count and title below assumes the first page is in, so nothing is read before this
        // state.
        AppHost.waitUntil(() -> adapter.getState() == SongAdapter.SongLoadState.DONE_CHUNK);
    }

    private String rowText(int position, int id) {
        // The holder is made with the position's own view type, so its layout holds the text view
        // that findViewById looks for.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListShowsNewestLessonsOfAllProgramsWithProgramNames() {
        assertEquals(10, adapter.getItemCount());
        assertEquals("Why do we yawn?", rowText(0, R.id.txt_title));
        // The time line is the program name, a slash, then the formatted timestamp; the expected
        // text reuses TimeFormatter, so it follows whatever format that class gives.
        assertEquals("6 minute English/" + TimeFormatter.format("1714557600"), rowText(0, R.id.txt_time));
        assertEquals("The English We Speak/" + TimeFormatter.format("1714384800"), rowText(1, R.id.txt_time));
        assertEquals("Street food around the world", rowText(9, R.id.txt_title));
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPageAndAShortPageEndsPaging() throws Exception {
        list.scrollToPosition(9);
        // Scrolling to row 9 asks for the older page; the test expects its four lessons to give 14
        // rows and the state DONE_ALL.
        AppHost.waitUntil(() -> adapter.getState() == SongAdapter.SongLoadState.DONE_ALL);
        assertEquals(14, adapter.getItemCount());
        assertEquals("Break the ice", rowText(10, R.id.txt_title));
        assertEquals("Is chocolate good for you?", rowText(13, R.id.txt_title));

        // Scrolling to the end again, with the looper idled before and after a 300 ms pause, gives
        // any further load time to start; an unchanged state and count show none did.
        list.scrollToPosition(13);
        AppHost.idle();
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(SongAdapter.SongLoadState.DONE_ALL, adapter.getState());
        assertEquals(14, adapter.getItemCount());
    }
}
