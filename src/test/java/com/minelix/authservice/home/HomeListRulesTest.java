/*
 * Robolectric tests of the ordering and grouping behind the home list. The setup builds five
 * TotpData entries from name, issuer and label triples after BaseActivity.initLabelHash has loaded
 * the labels. sorted sorts the one shared list in place, so each sort starts from the order the
 * previous one left. The group test relies on that order, and addLabelHeader turns a grouped list
 * into header and account rows.
 */
package com.minelix.authservice.home;

import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.AllAccounts;
import com.minelix.authservice.models.TotpData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the home list is ordered and grouped by: TotpData's comparators and the label headers. */
@RunWith(RobolectricTestRunner.class)
public class HomeListRulesTest {

    /**
     * Shared by all sorts within a test; JUnit makes a new instance, and so a new list, per test.
     */
    private final ArrayList<TotpData> list = new ArrayList<>();

    @Before
    public void accounts() {
        // Loads the known labels; the "unknown" label below is not one of them and ends up grouped
        // as "other".
        BaseActivity.initLabelHash(RuntimeEnvironment.getApplication());
        // Read as name, issuer, label triples, so the fifteen strings make five accounts.
        String[] rows = {"bob", "slack", "Other", "Alice", "Github", "work", "carol", "amazon", "SOCIAL", "dave", "Dropbox", "unknown",
                "erin", "Zoho", "work"};
        for (int i = 0; i < rows.length; i += 3) {
            // The secret is the same short value for all; only names, issuers and labels matter
            // here.
            TotpData data = new TotpData(rows[i], "3132", rows[i + 1], true, "", "", "");
            data.setAccountHeaderLabel(rows[i + 2]);
            list.add(data);
        }
    }

    private List<String> sorted(Comparator<TotpData> order) {
        // Sorts in place, so the next call, or the grouping test, starts from this order.
        Collections.sort(list, order);
        List<String> names = new ArrayList<>();
        for (TotpData data : list) {
            names.add(data.getName());
        }
        return names;
    }

    @Test
    public void namesAndIssuersSortIgnoringCaseBothWays() {
        assertEquals(Arrays.asList("Alice", "bob", "carol", "dave", "erin"), sorted(TotpData.sortNameAscending));
        assertEquals(Arrays.asList("erin", "dave", "carol", "bob", "Alice"), sorted(TotpData.sortNameDescending));
        // Issuers are compared ignoring case, so an issuer starting with a lowercase letter sorts
        // among the capitals instead of after them.
        assertEquals(Arrays.asList("carol", "dave", "Alice", "bob", "erin"), sorted(TotpData.sortIssuerAscending));
        assertEquals(Arrays.asList("erin", "bob", "Alice", "dave", "carol"), sorted(TotpData.sortIssuerDescending));
    }

    @Test
    public void groupsSortAlphabeticallyWithOtherLastAndKeepTheirOrderInside() {
        // an unknown label counts as "other"; the sort by name before it survives inside each group
        sorted(TotpData.sortNameAscending);
        // Groups come out social, work, then other: the "SOCIAL" label joins social, "Other" and
        // "unknown" both join other, and inside each group the earlier name order survives.
        assertEquals(Arrays.asList("carol", "Alice", "erin", "bob", "dave"), sorted(TotpData.sortByGroup));
    }

    @Test
    public void aHeaderStartsEachLabelOnlyWhenGrouping() {
        sorted(TotpData.sortByGroup);
        List<String> rows = new ArrayList<>();
        for (AllAccounts row : TOTPHelper.addLabelHeader(list, true)) {
            // View type 1 marks a header row; every other row carries a TotpData.
            rows.add(row.getViewType() == 1 ? "[" + row.getHeaderText() + "]" : row.getTotpData().getName());
        }
        // Header text is the lowercase label, and each header comes right before its group's first
        // account.
        assertEquals(Arrays.asList("[social]", "carol", "[work]", "Alice", "erin", "[other]", "bob", "dave"), rows);
        // Without grouping there are no header rows, only the five accounts.
        assertEquals(5, TOTPHelper.addLabelHeader(list, false).size());
    }
}
