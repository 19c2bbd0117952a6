/*
 * Tests the live tab, page 0 of the home pager, filled from the app server's seeded data. One test
 * reads the banner and the room grid, follows a banner click and a room click to the intents they
 * start and waits for the banner to advance by itself. The other empties the server's room list
 * and pulls to refresh, checking the empty view and that the refresh ends. Changes to the server
 * data are undone after each test by HomeTestCase.
 */
package com.jalnoza.doujin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.adapter.CommonFragmentPagerAdapter;
import com.jalnoza.doujin.adapter.CommonLoopPagerAdapter;
import com.jalnoza.doujin.entity.WebParams;
import com.jalnoza.doujin.modules.comm.WebFragment;
import com.jalnoza.doujin.modules.live.LiveInfoFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.widget.NoSwipeViewPager;
import com.lib.base.nav.FragmentParams;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

/** The live tab: the ad banner and the room grid from the app server. */
public class LiveTabTest extends HomeTestCase {

    /**
     * Page 0 of the home pager is the live fragment; its view exists once the home screen is set
     * up.
     */
    private static View live(TabActivity tab) {
        NoSwipeViewPager pager = tab.findViewById(R.id.viewPager);
        return ((CommonFragmentPagerAdapter) pager.getAdapter()).getItem(0).requireView();
    }

    @Test
    public void bannerLoopsAndOpensAnAdAndRoomsOpenTheirRoom() throws Exception {
        TabActivity tab = home(seedUser("gold10001"));
        View live = live(tab);
        List<String> shown = texts(live);
        assertTrue(shown.toString(), shown.containsAll(List.of("早盘解读", "陈老师", "128", "收盘复盘", "刘老师")));
        assertEquals(View.GONE, live.findViewById(R.id.tvNoData).getVisibility());

        ViewPager banner = live.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getAdapter() instanceof CommonLoopPagerAdapter);
        // A positive height shows the banner was laid out, not only made visible.
        assertTrue(banner.getHeight() > 0);
        // Opening an ad starts a navigation intent that carries the fragment class and its
        // parameters as extras.
        banner.getChildAt(0).performClick();
        Intent web = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(WebFragment.class.getName(), web.getStringExtra("com.lib.base.nav.FRAGMENT"));
        WebParams params = (WebParams) ((FragmentParams<?>) web.getSerializableExtra("com.lib.base.nav.PARAMS")).getParams();
        assertEquals(server.url() + "web/ad1", params.getUrl());
        // After 2200 ms the banner has moved from item 0 to item 1 without any touch.
        idle(2200);
        assertEquals("the banner moves on by itself", 1, banner.getCurrentItem());

        RecyclerView rooms = live.findViewById(R.id.listRoom);
        // The room at position 1 passes "2" as its parameter, so the value is not the row
        // position.
        rooms.getLayoutManager().findViewByPosition(1).performClick();
        Intent room = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(LiveInfoFragment.class.getName(), room.getStringExtra("com.lib.base.nav.FRAGMENT"));
        assertEquals("2", ((FragmentParams<?>) room.getSerializableExtra("com.lib.base.nav.PARAMS")).getParams());
    }

    @Test
    public void pullToRefreshShowsAnEmptyRoomList() throws Exception {
        TabActivity tab = home(seedUser("gold10001"));
        View live = live(tab);
        assertEquals(2, ((RecyclerView) live.findViewById(R.id.listRoom)).getAdapter().getItemCount());
        // Replaces the rooms with an empty array, so only the refresh can empty the grid.
        server.data().add("rooms", new JsonArray());
        SmartRefreshLayout refresh = live.findViewById(R.id.refreshLayout);
        // A zero delay starts the refresh at once; the idle that follows covers the request and
        // the closing animation.
        refresh.autoRefresh(0);
        idle(2000);
        assertEquals(0, ((RecyclerView) live.findViewById(R.id.listRoom)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, live.findViewById(R.id.tvNoData).getVisibility());
        assertTrue(texts(live).contains("暂无直播"));
        // A state of None after the wait means the refresh finished instead of being left open on
        // an empty result.
        assertEquals(RefreshState.None, refresh.getState());
    }
}
