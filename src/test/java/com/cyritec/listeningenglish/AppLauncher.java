/*
 * main runs the nested Run test through JUnitCore, so the Robolectric runner builds the Android
 * environment. Run starts the host, launches MainActivity, waits for the song list to hold more
 * than one row, then prints the toolbar title and subtitle and one "title | time" line per row.
 * The exit code is 0 on success; otherwise it is 1, after printing the first failure's trace.
 */
package com.cyritec.listeningenglish;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.cyritec.listeningenglish.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users run it, under Robolectric with the stand-in servers, and prints
 * what the home screen shows.
 */
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            AppHost.start();
            MainActivity activity = AppHost.launchMain();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view_song);
            // waitUntil keeps idling the main looper so the server's answer can fill the adapter,
            // and fails after ten seconds.
            AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 1);
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            System.out.println(toolbar.getTitle() + " - " + toolbar.getSubtitle());
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Rows are created and bound by hand through the adapter, so every position is
                // printed, not only those on screen.
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                TextView title = (TextView) row.itemView.findViewById(R.id.txt_title);
                TextView time = (TextView) row.itemView.findViewById(R.id.txt_time);
                // Rows of a type without a txt_title view are skipped.
                if (title != null) {
                    System.out.println(title.getText() + "  |  " + time.getText());
                }
            }
        }
    }
}
