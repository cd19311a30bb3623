/*
 * Drives MainActivity and the screens that open inside it in Robolectric, against a signed-in app
 * from AppHost, and checks each one ends up in content_frame, resumed, visible and showing
 * expected texts. Each test opens screens through their own builders, drawer rows or menu items,
 * and then polls with shows, which runs the looper and collects every visible TextView's text
 * through texts. Dialogs go through the two showsDialog overloads, which show a dialog by tag,
 * find it again by the same tag and check that it is showing. setUp signs in before launching, so
 * every test starts on an activity that already has an account.
 */
package com.fenvevan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.Screens;
import com.fenvevan.ui.fragments.AccountErrorFragment;
import com.fenvevan.ui.fragments.AddFriendFragment;
import com.fenvevan.ui.fragments.AppChatFragment;
import com.fenvevan.ui.fragments.AppsFragment;
import com.fenvevan.ui.fragments.ChatFragment;
import com.fenvevan.ui.fragments.ConnectionsFragment;
import com.fenvevan.ui.fragments.ContactsFragment;
import com.fenvevan.ui.fragments.ConversationsFragment;
import com.fenvevan.ui.fragments.CreateGroupFragment;
import com.fenvevan.ui.fragments.EditGroupFragment;
import com.fenvevan.ui.fragments.GroupsFragment;
import com.fenvevan.ui.fragments.MessageFragment;
import com.fenvevan.ui.fragments.PhoneNumberFragment;
import com.fenvevan.ui.fragments.ProfileEditFragment;
import com.fenvevan.ui.fragments.ProfileFragment;
import com.fenvevan.ui.fragments.ProfilesFragment;
import com.fenvevan.ui.fragments.RecentsFragment;
import com.fenvevan.ui.fragments.SearchFragment;
import com.fenvevan.ui.fragments.TimelineFragment;
import com.fenvevan.ui.fragments.TimelinePostFragment;
import com.fenvevan.ui.fragments.dialog.AddContactDialog;
import com.fenvevan.ui.fragments.dialog.AvatarDialog;
import com.fenvevan.ui.fragments.dialog.DatePickerFragmentDialog;
import com.fenvevan.ui.fragments.dialog.EasterEggPasswordDialog;
import com.fenvevan.ui.fragments.dialog.EditContactDialog;
import com.fenvevan.ui.fragments.dialog.ImageDialog;
import com.fenvevan.ui.fragments.dialog.InviteViaSmsDialog;
import com.fenvevan.ui.fragments.dialog.MoreChatCardsDialog;
import com.fenvevan.ui.fragments.dialog.ProfileDialog;
import com.fenvevan.ui.fragments.dialog.RejectInviteDialog;
import com.fenvevan.util.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MainActivity and the screens that open inside it, each opened as the app opens it; every one must
 * inflate, bind its rows and show.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	/**
	 * Set fresh by setUp before every test; all helpers read fragments and views from this
	 * activity.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Signing in has to come before launch, so the activity starts with an account rather than
		// on a login path.
		AppHost.signIn();
		activity = AppHost.launch();
	}

	/**
	 * Runs the looper until the screen in content_frame is of this class, shown, and shows these
	 * texts (the loaders work on their own threads), for 5 seconds at most.
	 */
	private <T extends Fragment> T shows(Class<T> screen, String... texts) {
		// Keeps the last fragment seen so the failure message can name what was there instead.
		Fragment shown = null;
		List<String> all = new ArrayList<String>();
		// Fifty rounds of 100 ms each give the 5 second limit; the first round that matches
		// returns early.
		for (int i = 0; i < 50; i++) {
			AppHost.run(100);
			shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Cleared every round so texts from an earlier frame cannot satisfy the check after
			// they are gone.
			all.clear();
			texts(activity.getWindow().getDecorView(), all);
			// Needs whole-text matches: "Team" is found only if some visible TextView's entire
			// text is "Team", not one that merely contains it. With no texts given, containsAll is
			// true and only the class and visibility count.
			if (screen.isInstance(shown) && shown.isResumed() && shown.getView().isShown()
					&& all.containsAll(Arrays.asList(texts))) {
				return screen.cast(shown);
			}
		}
		// Reports the wanted class and texts next to the last fragment and every text seen, so a
		// failure shows what was on screen.
		throw new AssertionError(screen.getSimpleName() + " with " + Arrays.asList(texts) + ", not " + shown + " with " + all);
	}

	/**
	 * Walks the view tree depth-first and adds the text of each shown TextView, including
	 * subclasses such as buttons and edit fields.
	 */
	private static void texts(View view, List<String> into) {
		// TextViews are leaves here, so only groups are recursed into; a hidden group is still
		// walked, but isShown is false for its children.
		if (view instanceof TextView && view.isShown()) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** Taps the drawer's item with this label. */
	private void tapInDrawer(String label) {
		// Robolectric draws no frames, so the drawer opens without its slide.
		activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
		// Lets the drawer lay out its rows before one is looked up by label.
		AppHost.run(100);
		Screens.tapRow(activity, label);
	}

	@Test
	public void conversationsDrawerAndContactListsOpen() {
		// The app's first screen is the conversation list, which must already list the Team group
		// and its last message.
		shows(ConversationsFragment.class, "Conversations", "Team", "Hello from Team");
		tapInDrawer("Friends");
		shows(ContactsFragment.class, "Sipho");
		tapInDrawer("Groups");
		shows(GroupsFragment.class, "Team");
		tapInDrawer("Apps");
		shows(AppsFragment.class, "Dice");
		// Mirrors how the app opens the connections list, with invites and suggestions turned on,
		// and checks it by the title it was given.
		ConnectionsFragment.with(activity).setTitle(activity.getString(R.string.connections)).showInvites()
				.showSuggestions().show();
		// The title comes from the string resource, so the check follows the app's language rather
		// than a fixed word.
		shows(ConnectionsFragment.class, activity.getString(R.string.connections));
		SearchFragment search = new SearchFragment();
		search.setSearchTerm("sipho");
		search.show(activity);
		shows(SearchFragment.class);
		AddFriendFragment.with(activity).show();
		shows(AddFriendFragment.class);
		// With no login error the account error screen gives way to the friends list.
		AccountErrorFragment.with(activity).build().show(activity);
		// The check is for ContactsFragment, not AccountErrorFragment, because the error screen
		// replaces itself when no error is pending.
		shows(ContactsFragment.class);
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp")
	public void tabletShowsMenuAndRecentChatsBesideConversations() {
		// The user's own name, the Friends entry and the recent chat with Sipho only appear
		// together when the side menu is laid out next to the list.
		shows(ConversationsFragment.class, "Thandi", "Friends", "Sipho", "Hello from Sipho");
		// On this layout main_menu_frame must hold the recent-chats list.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_menu_frame) instanceof RecentsFragment);
	}

	@Test
	public void profileAndProfileEditOpen() {
		// The address picks whose profile opens: "friend" shows Sipho and "me" shows the signed-in
		// Thandi.
		ProfileFragment.with(activity).setAddresss("friend").show();
		shows(ProfileFragment.class, "Sipho");
		ProfileFragment.with(activity).setAddresss("me").show();
		shows(ProfileFragment.class, "Thandi");
		ProfileEditFragment.with(activity).setTag("Profile Edit").show();
		// getView is safe to use here because shows only returns once the fragment is resumed with
		// its view shown.
		View edit = shows(ProfileEditFragment.class).getView();
		// Changing the mobile number runs the sign-up's number screen in here.
		edit.findViewById(R.id.view_mobile_number).performClick();
		shows(PhoneNumberFragment.class);
	}

	@Test
	public void chatAndAppChatOpen() {
		// The same MessageFragment builder opens ChatFragment for the friend and group addresses
		// and AppChatFragment for the app address; the contact type passed is 0, 27 and 8
		// respectively, with sub type 66 each time.
		MessageFragment.with(activity).setAddress("friend").setContactType(0).setSubType(66).show();
		shows(ChatFragment.class, "Hello from Sipho");
		MessageFragment.with(activity).setAddress("group").setContactType(27).setSubType(66).show();
		shows(ChatFragment.class, "Hello from Team");
		MessageFragment.with(activity).setAddress("app").setContactType(8).setSubType(66).show();
		shows(AppChatFragment.class, "Dice");
	}

	@Test
	public void timelineAndPostOpen() {
		tapInDrawer("News feed");
		// No texts are checked, only that the news feed screen is shown.
		shows(TimelineFragment.class);
		TimelinePostFragment.with(activity).show();
		// The post screen shows the signed-in user's name, Thandi.
		shows(TimelinePostFragment.class, "Thandi");
	}

	@Test
	public void createAndEditGroupOpen() {
		CreateGroupFragment.with(activity).show();
		shows(CreateGroupFragment.class);
		// Its add button picks the members.
		shadowOf(activity).clickMenuItem(R.id.action_add_contact);
		// The member picker lists profiles, so Sipho must be among them.
		shows(ProfilesFragment.class, "Sipho");
		EditGroupFragment.with(activity).setGroupAddress("group").show();
		shows(EditGroupFragment.class);
	}

	/** Shows the dialog as its caller does and checks it is showing. */
	private void showsDialog(DialogFragment dialog, String tag) {
		// The dialog is added under its tag, and that tag is what the other overload searches for.
		dialog.show(activity.getSupportFragmentManager(), tag);
		showsDialog(tag);
		// Dismissed before the next one opens so that only one dialog is showing at a time.
		dialog.dismiss();
	}

	private DialogFragment showsDialog(String tag) {
		// Gives the fragment manager time to commit the show and create the dialog before it is
		// looked up.
		AppHost.run(300);
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag is the assertion message, so a failure names the dialog that did not show.
		assertTrue(tag, shown.getDialog().isShowing());
		// Returned so the caller can also check the dialog's type when it was opened by code it
		// does not hold a reference to.
		return shown;
	}

	@Test
	public void dialogsOpen() {
		MessageFragment.with(activity).setAddress("friend").setContactType(0).setSubType(66).show();
		// A chat must be open first because several of these dialogs are opened from a chat, and
		// the easter-egg dialog needs its view.
		View chat = shows(ChatFragment.class).getView();
		// Every dialog below uses its own tag, and each is dismissed before the next, so a tag
		// lookup never finds an earlier dialog.
		showsDialog(MoreChatCardsDialog.newInstance("friend", 0), MoreChatCardsDialog.TAG);
		showsDialog(AddContactDialog.newInstance("friend", "Sipho"), "addContact");
		showsDialog(EditContactDialog.builder().setAddress("friend").setContactId(1).setName("Sipho").build(), "editContact");
		showsDialog(RejectInviteDialog.builder().setAddress("friend").setTransport(activity.getTransport()).build(),
				"ReasonDialog");
		showsDialog(InviteViaSmsDialog.newInstance(1, "Sipho", "+27820000002"), "invite contact");
		showsDialog(AvatarDialog.newInstance("friend", "avatar1"), "avatardialog");
		showsDialog(ImageDialog.newInstance("file1"), "imagedialog");
		showsDialog(DatePickerFragmentDialog.newInstance(1990, 6, 15), "datePickerDialog");
		showsDialog(EasterEggPasswordDialog.builder().setInvisibleView(chat).build(), "EasterEggDialog");
		// DialogUtils creates the profile dialog itself, so it is found by its tag and its type is
		// then checked.
		DialogUtils.showDialogProfile("friend", 0, activity);
		assertTrue(showsDialog("profiledialog") instanceof ProfileDialog);
	}
}
