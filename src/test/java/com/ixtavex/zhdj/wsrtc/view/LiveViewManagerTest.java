/*
 * Tests the managers that place users' video views: LiveViewManager, CopyLiveViewManager, their
 * "2" variants and SmallViewAdapter, in a Robolectric activity. Main containers are RecyclerViews
 * that the test idles, measures and lays out at the display size, then reads back tile by tile.
 * The two RecyclerView managers share no type, so shared scenarios take their methods as
 * references and run the same steps and checks on both. Checks cover a texture view as main user,
 * a surface removed and added again, tile sizes by user count, a switch with the small strip
 * followed by a removal, and the strip adapter's list after hide and show.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;
import com.ixtavex.zhdj.wsrtc.ScreenRule;
import com.ixtavex.zhdj.wsrtc.object.UserSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The view managers the meeting fragments put the users' video views in, on the fragments' own calls. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewManagerTest {
    private Activity activity;
    /**
     * Filled in setUp from the default display; every expected tile size is derived from it.
     */
    private final DisplayMetrics screen = new DisplayMetrics();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
    }

    private RecyclerView recycler() {
        return new RecyclerView(activity);
    }

    /** Idles, then measures and lays out the container at the display's size. */
    private void layout(RecyclerView container) {
        ScreenRule.idle();
        // The container is not in the activity's view tree, so it must be measured and laid out by
        // hand; EXACTLY specs fix its size to the display's whatever its content.
        container.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    /** The surface inside tile i of the container. */
    private static View surfaceOf(RecyclerView container, int i) {
        // The tile's first child must be a group whose first child is the surface; another tile
        // hierarchy makes these casts fail.
        return ((ViewGroup) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aTextureViewCanBeTheMainUser() {
        RelativeLayout main = new RelativeLayout(activity);
        View texture = new WSTextureView(activity);
        new LiveViewManager2<String>(main, new LinearLayout(activity), activity).addMainUser("u2", texture);
        // The texture view sits one level below the main layout, inside a wrapper, and not
        // directly in it.
        assertSame(main, texture.getParent().getParent());

        RelativeLayout copyMain = new RelativeLayout(activity);
        View copyTexture = new WSTextureView(activity);
        new CopyLiveViewManager2<String>(copyMain, new LinearLayout(activity), activity).addMainUser("u2", copyTexture);
        assertSame(copyMain, copyTexture.getParent().getParent());
    }

    @Test
    public void aMainUserRemovedAndAddedAgainWithItsSurfaceIsShownAgain() {
        RecyclerView main = recycler();
        LiveViewManager<String> manager = new LiveViewManager<>(main, recycler(), activity, "u2");
        assertReAddedSurfaceIsShown(main, manager::addMainUser, manager::removeMainUser);

        RecyclerView copyMain = recycler();
        CopyLiveViewManager<String> copy = new CopyLiveViewManager<>(copyMain, recycler(), activity);
        assertReAddedSurfaceIsShown(copyMain, copy::addMainUser, copy::removeMainUser);
    }

    /** The same steps on either manager (the two share no type). */
    private void assertReAddedSurfaceIsShown(RecyclerView main, BiConsumer<String, View> addMainUser,
                                             Consumer<String> removeMainUser) {
        View surface = new WSSurfaceView(activity);
        addMainUser.accept("u2", surface);
        layout(main);
        removeMainUser.accept("u2");
        layout(main);
        // The same surface object is added again after its removal, and it must be the one found
        // in tile 0.
        addMainUser.accept("u2", surface);
        layout(main);
        assertSame(surface, surfaceOf(main, 0));
    }

    /** Two users share the height; three or more fill a 2 x 2 grid. */
    private void assertTilesFollowTheCount(RecyclerView main, int count) {
        layout(main);
        for (int i = 0; i < main.getChildCount(); i++) {
            View tile = main.getChildAt(i);
            // Integer halves of the display: one user gets the full size; two get half the height
            // at full width; with three, tile 1 has left = width / 2 while tile 2 starts a second
            // row at left 0.
            assertEquals(count < 2 ? screen.heightPixels : screen.heightPixels / 2, tile.getHeight());
            assertEquals(count < 3 ? screen.widthPixels : screen.widthPixels / 2, tile.getWidth());
            assertEquals(count < 3 || i % 2 == 0 ? 0 : screen.widthPixels / 2, tile.getLeft());
        }
    }

    @Test
    public void mainTilesAreSizedAndPlacedForTheCurrentNumberOfUsers() {
        RecyclerView main = recycler();
        LiveViewManager<String> manager = new LiveViewManager<>(main, recycler(), activity, "u2");
        RecyclerView copyMain = recycler();
        CopyLiveViewManager<String> copy = new CopyLiveViewManager<>(copyMain, recycler(), activity);
        // One user is added per pass, so the tiles of both managers are checked at 1, 2 and 3
        // users as their lists grow.
        for (int count = 1; count <= 3; count++) {
            manager.addMainUser("u" + count, new WSSurfaceView(activity));
            assertTilesFollowTheCount(main, count);
            copy.addMainUser("u" + count, new WSSurfaceView(activity));
            assertTilesFollowTheCount(copyMain, count);
        }
    }

    @Test
    public void removingAMainUserSwitchedIntoTheStripSizesTheRestoredTiles() {
        RecyclerView main = recycler();
        LiveViewManager<String> manager = new LiveViewManager<>(main, recycler(), activity, "u2");
        assertSwitchedAndRemovedLeavesOneTile(main, manager::addMainUser, manager::addSmallUser,
                manager::switchView, manager::removeMainUser);

        RecyclerView copyMain = recycler();
        CopyLiveViewManager<String> copy = new CopyLiveViewManager<>(copyMain, recycler(), activity);
        assertSwitchedAndRemovedLeavesOneTile(copyMain, copy::addMainUser, copy::addSmallUser,
                copy::switchView, copy::removeMainUser);
    }

    private void assertSwitchedAndRemovedLeavesOneTile(RecyclerView main, BiConsumer<String, View> addMainUser,
                                                       BiConsumer<String, View> addSmallUser,
                                                       BiConsumer<String, String> switchView,
                                                       Consumer<String> removeMainUser) {
        addMainUser.accept("u1", new WSSurfaceView(activity));
        addMainUser.accept("u2", new WSSurfaceView(activity));
        addSmallUser.accept("u3", new WSSurfaceView(activity));
        layout(main);
        // u1 from the main area and u3 from the strip are switched before u1 is removed.
        switchView.accept("u1", "u3");
        layout(main);
        removeMainUser.accept("u1");
        // Every remaining main tile is then expected at the one-user size, full width and full
        // height.
        assertTilesFollowTheCount(main, 1);
    }

    @Test
    public void usersAddedWhileTheStripIsShownAreKeptAndShownOnce() {
        UserSurfaceView shown = new UserSurfaceView(new WSSurfaceView(activity));
        UserSurfaceView added = new UserSurfaceView(new WSSurfaceView(activity));
        List<UserSurfaceView> strip = new ArrayList<>(Arrays.asList(shown));
        // The adapter is given the list itself, and the test reads that same list at the end.
        SmallViewAdapter adapter = new SmallViewAdapter(activity, strip);
        adapter.addSmallUser(added);
        adapter.hideRecycleView();
        adapter.showRecycleView();
        // Showing twice after a hide must not add the users again: the list ends as the first user
        // then the added one, once each.
        adapter.showRecycleView();
        assertEquals(Arrays.asList(shown, added), strip);
    }
}
