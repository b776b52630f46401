/*
 * Runs the app from the launcher to HomeActivity in two starting states. On a fresh install, the
 * welcome screen's skip button leads to an empty account list. With two accounts already stored,
 * the home list shows both names and at least one code in "ddd ddd" form.
 */
package com.minelix.authservice.start;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.common.WelcomeActivity;
import com.minelix.authservice.controllers.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: the launcher's way to the home screen. The start command runs it with
 * -Drobolectric.graphicsMode=NATIVE so that the PNGs show the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void freshInstallShowsWelcomeAndSkipLeadsToEmptyHome() throws Exception {
        Activity welcome = AppRunner.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        // The click only requests the next screen; follow starts it, along with any screen it
        // starts in turn.
        welcome.findViewById(R.id.btn_skip).performClick();
        Activity home = AppRunner.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyListView).getVisibility());
    }

    @Test
    public void storedAccountsShowOnHomeWithTheirCodes() throws Exception {
        // Stored before launch so the app treats its first run as done and finds these accounts
        // when home is built.
        TestAccounts.store("alice", "Github", "bob", "Slack");
        Activity home = AppRunner.follow(AppRunner.launch());
        assertTrue(home instanceof HomeActivity);
        RecyclerView list = home.findViewById(R.id.accounts_recycler_view);
        List<String> texts = new ArrayList<>();
        AppRunner.collect(list, texts);
        String shown = String.join(" | ", texts);
        assertTrue(shown, shown.contains("alice") && shown.contains("bob"));
        // The code depends on the clock, so only its shape is checked: three digits, a space, then
        // three more.
        assertTrue(shown, shown.matches(".*\\d{3} \\d{3}.*"));
    }
}
