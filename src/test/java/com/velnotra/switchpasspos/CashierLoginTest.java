/*
 * Drives CashierLoginActivity through a refused login and then an accepted one against the rule's
 * host. The test then checks what LocalDataSource holds. The first click fails on the case of one
 * letter but still leaves host initialization done. The second click must open MainActivity and
 * store the cashier id, the recent email and a valid session, while the host's action count stays
 * at one.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A8: cashier login against the host. */
@RunWith(RobolectricTestRunner.class)
public class CashierLoginTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000008");

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensHome() {
        // Registering with the SOLO_FUEL token saves the terminal id that the login screen works
        // with.
        rule.registerDevice(HostRule.SOLO_FUEL, null);
        CashierLoginActivity login = Robolectric.buildActivity(CashierLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.editCashierPassword);
        ((EditText) login.findViewById(R.id.editCashierEmail)).setText("anna@solo-fuel.example");
        password.setText("anna-2024");
        login.findViewById(R.id.buttonCashierLogin).performClick();
        HostRule.await(() -> HostRule.bannerText(login).equals(login.getString(R.string.incorrect_login_or_password)));
        // The session token was new, so the login also ran the host initialization.
        assertTrue(rule.lds.loadCashiersEnabled());

        // Only the capital letter differs from the refused attempt.
        password.setText("Anna-2024");
        login.findViewById(R.id.buttonCashierLogin).performClick();
        assertEquals("com.velnotra.switchpasspos.MainActivity",
                HostRule.awaitNextStarted(login).getComponent().getClassName());
        assertEquals("5001", rule.lds.loadCashierId());
        assertEquals("anna@solo-fuel.example", rule.lds.loadRecentCashierEmails().get(0));
        assertTrue(CashierSessionManager.hasValidCashierSession(rule.lds, System.currentTimeMillis()));
        // The count stays at one, so the second login did not run initialization again.
        assertEquals(1, rule.host.actions.size());
    }
}
