/*
 * Checks the order in which InitializationFlowRouter picks the next screen after a successful
 * initialization. The choice rests on flags in LocalDataSource and on a fixed now. next() asserts
 * that routing started an activity and returns the class name of that activity. Each step clears
 * one gate so that the next gate takes over.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The routing order of every gate: passive mode, then cashier login, then the brand's home. */
@RunWith(RobolectricTestRunner.class)
public class InitializationFlowRouterTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000030");

    @Test
    public void routesPassiveThenCashierThenHome() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        long now = System.currentTimeMillis();
        rule.lds.savePassiveModePending(true);
        rule.lds.saveCashiersEnabled(true);
        // With passive mode pending and cashiers enabled, passive mode comes first.
        assertEquals(PassiveModeActivity.class.getName(), next(activity, now));
        rule.lds.savePassiveModePending(false);
        assertEquals(CashierLoginActivity.class.getName(), next(activity, now));
        rule.lds.saveCashierSession("5001", "anna@solo-fuel.example", now + 60_000L);
        // A cashier session valid for 60 s past now clears the cashier gate, so this router starts
        // nothing and returns false.
        assertFalse(InitializationFlowRouter.routePassiveThenCashierIfNeeded(activity, rule.lds, now));
        assertEquals("com.velnotra.switchpasspos.MainActivity", next(activity, now));
        // This system property makes SettingsActivity the home; it is cleared in finally so that
        // later tests get MainActivity again.
        System.setProperty("velnotra.brand.isSettingsHome", "true");
        try {
            assertEquals("com.velnotra.switchpasspos.SettingsActivity", next(activity, now));
        } finally {
            System.clearProperty("velnotra.brand.isSettingsHome");
        }
    }

    /**
     * Each call takes one started intent off the shadow, so each assertion sees only the newest
     * route.
     */
    private String next(WelcomeActivity activity, long now) {
        assertTrue(InitializationFlowRouter.routeAfterSuccessfulInitialization(activity, rule.lds, now));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
