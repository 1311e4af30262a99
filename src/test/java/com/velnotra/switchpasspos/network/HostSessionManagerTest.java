/*
 * Checks how HostSessionManager.ensureSessionToken reuses, renews and stores a host session token
 * per terminal, and how an expired token is recognised from an initialization error. Also checks
 * that the initialization after createtoken calls the host only for a newly created token.
 */
package com.velnotra.switchpasspos.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velnotra.switchpasspos.HostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session token rules every host call rests on. */
@RunWith(RobolectricTestRunner.class)
public class HostSessionManagerTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000020");

    @Test
    public void tokenIsReusedForItsTerminalAndRenewedWhenForcedOrForAnother() {
        HostSessionManager.SessionResult first = HostSessionManager.ensureSessionToken(rule.lds, "T1", false);
        assertTrue(first.isSuccess() && first.isNewlyCreated());
        HostSessionManager.SessionResult reused = HostSessionManager.ensureSessionToken(rule.lds, "T1", false);
        assertEquals(first.getToken(), reused.getToken());
        assertFalse(reused.isNewlyCreated());
        // Passing true forces a new token even for the same terminal.
        assertNotEquals(first.getToken(), HostSessionManager.ensureSessionToken(rule.lds, "T1", true).getToken());

        // A different terminal gets its own token, and both the terminal id and the token are
        // stored.
        String other = HostSessionManager.ensureSessionToken(rule.lds, "T2", false).getToken();
        assertEquals("T2", rule.lds.loadHostSessionTerminalId());
        assertEquals(other, rule.lds.loadHostSessionToken());
        // The host forgets every issued token, so initializing with the stored one fails, and that
        // error must read as an expired token.
        rule.host.expireTokens();
        assertTrue(HostSessionManager.isExpiredTokenError(InitializationApi.initialize("T2", other).getErrorInfo()));
    }

    @Test
    public void initializationAfterCreatetokenRunsOnlyForANewToken() {
        String terminalId = rule.registerDevice(HostRule.SOLO_FUEL, null);
        HostSessionManager.SessionResult created = HostSessionManager.ensureSessionToken(rule.lds, terminalId, false);
        HostSessionManager.PostCreateTokenInitializationOutcome outcome = HostSessionManager.runPostCreateTokenInitialization(
                RuntimeEnvironment.getApplication(), rule.lds, terminalId, created);
        assertTrue(outcome.requiresCashierLogin());
        assertFalse(outcome.requiresPassiveMode());
        // The post-createtoken initialization is the only action the host has received so far.
        assertEquals(1, rule.host.actions.size());

        HostSessionManager.SessionResult reused = HostSessionManager.ensureSessionToken(rule.lds, terminalId, false);
        // A reused token is not newly created, so the initialization is skipped and the action
        // count stays at 1.
        assertFalse(HostSessionManager.runPostCreateTokenInitialization(
                RuntimeEnvironment.getApplication(), rule.lds, terminalId, reused).requiresCashierLogin());
        assertEquals(1, rule.host.actions.size());
    }
}
