package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.cyritec.listeningenglish.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void startShowsHomeWithDrawerMenu() throws Exception {
        MainActivity activity = AppHost.launchMain();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Home", toolbar.getTitle());
        assertEquals("Latest content", toolbar.getSubtitle());
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigation_view);
        assertEquals("6 minute English", drawer.getMenu().findItem(R.id.menu_6_min).getTitle());
        assertTrue(drawer.getMenu().findItem(R.id.menu_home).isChecked());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view_song);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 10);
    }
}
