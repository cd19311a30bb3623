/*
 * Runs MainActivity against a Comms server where alice is logged in, for screens whose outcome
 * depends on the server's reply. Each test opens a screen, acts in it, and then waits with
 * Comms.await until the condition it gives holds, under a 30 second JUnit timeout. shown reads
 * whatever fragment is in content_frame, and rowShowing finds a visible view by its text. logIn
 * sets up the server and the login before the activity is built, and stop shuts the server down
 * after every test.
 */
package com.fenvevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.fenvevan.R;
import com.fenvevan.comms.Comms;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.fragments.CreateGroupFragment;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.SearchFragment;
import com.fenvevan.ui.fragments.TimelineFragment;
import com.fenvevan.ui.fragments.TimelinePostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/** Screens whose jobs need the server's reply: the app's user logged in to the messaging stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {

    /**
     * Each test instance creates its own server object, so state does not carry over between
     * tests.
     */
    private final Comms comms = new Comms();
    /**
     * Kept as the controller, and not just the activity, so the lifecycle test can pause and
     * resume it.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // The login must come before the activity is built so that MainActivity starts with
        // alice's account.
        comms.serve().login("alice");
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main = screen.get();
    }

    @After
    public void stop() {
        comms.stop();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test(timeout = 30000)
    public void aPostedStatusReturnsToTheNewsFeed() throws Exception {
        TimelineFragment.with(main).show();
        Comms.await("the news feed", () -> shown() instanceof TimelineFragment);
        // The news feed's post item opens the post screen.
        TimelinePostFragment.with(main).show();
        Comms.await("the post screen", () -> shown() instanceof TimelinePostFragment);

        ((EditText) main.findViewById(R.id.timeline_post_status)).setText("Hello, world");
        main.findViewById(R.id.timeline_post_send).performClick();
        // The server's reply comes within a moment on this machine; it must not take the news feed away.
        final long replied = System.currentTimeMillis() + 1500;
        Comms.await("the reply", () -> System.currentTimeMillis() > replied);
        // The check is for exactly TimelineFragment, and it runs only after a 1.5 second wait, so
        // a reply that replaced the feed within that time would make it fail.
        assertEquals(TimelineFragment.class, shown().getClass());
    }

    @Test(timeout = 30000)
    public void aNewGroupsChatIsTheOneTheAttachGridFinds() throws Exception {
        // bob has to be alice's friend before the form opens, so he can be added as a member.
        comms.friend("bob");
        CreateGroupFragment.with(main).show();
        // A test is only as slow as the server: each await stops as soon as its condition is true.
        Comms.await("the new group form", () -> shown() instanceof CreateGroupFragment);
        // As the member picker hands back its choice.
        ((CreateGroupFragment) shown()).setAddressess(new ArrayList<String>(Arrays.asList("bob")));
        ((EditText) main.findViewById(R.id.group_name)).setText("Team");
        // Submitting the form creates the group on the server, and the app then switches to the
        // group's chat.
        main.findViewById(R.id.create_group).performClick();

        Comms.await("the group's chat", () -> shown() instanceof MessageFragment);
        // The attach grid looks the chat up by this tag.
        assertSame(shown(), main.getSupportFragmentManager().findFragmentByTag("messageFragment"));
    }

    @Test(timeout = 30000)
    public void searchResultsStayWhenTheAppComesBack() throws Exception {
        comms.friend("bob");
        SearchFragment search = new SearchFragment();
        // The term is only a prefix, so the result depends on the server matching "bo" against
        // bob.
        search.setSearchTerm("bo");
        search.show(main);
        Comms.await("the results", () -> rowShowing("bob") != null);

        // The user leaves the app and comes back to it.
        screen.pause().stop().restart().start().resume();
        // The results must be visible again after resume, not only still present in the adapter.
        Comms.await("the results again", () -> rowShowing("bob") != null);
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the given
     * text, ignoring case; this returns the first of them that is shown, or null if there is none.
     */
    private View rowShowing(String text) {
        ArrayList<View> found = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
