/*
 * Drives the onboarding screens with Robolectric. Each test builds an activity, clicks through it,
 * and follows the intent it starts to the next screen. It then checks what was saved locally and
 * what the host recorded. HostRule supplies the host, the local data source and the waits.
 * clickNextOnWelcome is the shared first step: accept the terms and press Next.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs A2-A7: welcome, merchant token, shop selection, post-registration, business type, passive mode. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Rule
    public HostRule rule = new HostRule("a1b2c3d4e5f60718");

    private static WelcomeActivity clickNextOnWelcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((CheckBox) welcome.findViewById(R.id.checkboxAcceptTerms)).setChecked(true);
        welcome.findViewById(R.id.buttonNext).performClick();
        return welcome;
    }

    /** A2: the terms gate Next; host errors go to the banner; an unknown device needs a merchant token. */
    @Test
    public void welcomeRegistersTheDevice() {
        // With ANDROID_ID cleared, the host's 400 reply about the missing hwid must show in the
        // banner.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = welcome.findViewById(R.id.buttonNext);
        // Next stays disabled until the terms checkbox is ticked.
        assertFalse(next.isEnabled());
        ((CheckBox) welcome.findViewById(R.id.checkboxAcceptTerms)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        HostRule.await(() -> HostRule.bannerText(welcome).equals("HTTP 400: hwid is required"));

        // A device id the host does not know leads to the merchant token screen, and the welcome
        // screen is not finished.
        Settings.Secure.putString(welcome.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        next.performClick();
        Intent intent = HostRule.awaitNextStarted(welcome);
        assertEquals(MerchantTokenActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(welcome.isFinishing());
    }

    /** A3, A4, A5, A6: token → shop → registration and initialization → business type → home. */
    @Test
    public void merchantTokenShopAndBusinessTypeLeadHome() throws Exception {
        Intent intent = HostRule.awaitNextStarted(clickNextOnWelcome());
        MerchantTokenActivity tokenScreen = Robolectric.buildActivity(MerchantTokenActivity.class, intent).setup().get();
        EditText tokenField = tokenScreen.findViewById(R.id.editMerchantToken);
        // Typed in lower case and without dashes, the token is shown in its stored form and saved
        // before Register is pressed.
        tokenField.setText(HostRule.MARKET_HALL.replace("-", "").toLowerCase());
        assertEquals(HostRule.MARKET_HALL, tokenField.getText().toString());
        assertEquals(HostRule.MARKET_HALL, rule.lds.loadMerchantToken());
        tokenScreen.findViewById(R.id.buttonRegisterDevice).performClick();

        intent = HostRule.awaitNextStarted(tokenScreen);
        MerchantShopSelectionActivity shopScreen =
                Robolectric.buildActivity(MerchantShopSelectionActivity.class, intent).setup().get();
        LinearLayout shops = shopScreen.findViewById(R.id.layoutShopList);
        assertEquals(2, shops.getChildCount());
        Button continueButton = shopScreen.findViewById(R.id.buttonContinueShopSelection);
        // Continue waits until a shop is picked; the second of the two shops has shop id 102.
        assertFalse(continueButton.isEnabled());
        shops.getChildAt(1).performClick();
        continueButton.performClick();

        intent = HostRule.awaitNextStarted(shopScreen);
        assertEquals(BusinessTypeActivity.class.getName(), intent.getComponent().getClassName());
        String terminalId = rule.lds.loadTerminalId();
        // Picking the shop registers the terminal there and takes its currency and name. The
        // initialization is the host's first action, type 1.
        assertEquals("102", rule.host.terminal(terminalId).getString("shopId"));
        assertEquals("978", rule.lds.loadTerminalCurrency());
        assertEquals("Harbour", rule.lds.loadMerchantShopName());
        assertEquals(terminalId, rule.lds.loadHostSessionTerminalId());
        assertEquals("1", rule.host.actions.get(0).getString("actionType"));
        assertTrue(rule.lds.loadLastInitializationAtMs() > 0);

        BusinessTypeActivity businessType = Robolectric.buildActivity(BusinessTypeActivity.class, intent).setup().get();
        // The restaurant-fuel card selects the non-shop business type.
        businessType.findViewById(R.id.cardRestaurantFuel).performClick();
        businessType.findViewById(R.id.buttonFinishSetup).performClick();
        intent = HostRule.awaitNextStarted(businessType);
        assertEquals("com.velnotra.switchpasspos.MainActivity", intent.getComponent().getClassName());
        assertTrue(rule.lds.hasCompletedWelcome());
        assertFalse(rule.lds.isShopBusinessType());
        // The initialization done at registration is not repeated when Finish is pressed.
        assertEquals(1, rule.host.actions.size());

        // Registration's initialization not satisfied: Finish initializes, then its loading ends.
        rule.lds.saveOnboardingInitializationSatisfied(false);
        BusinessTypeActivity retry = Robolectric.buildActivity(BusinessTypeActivity.class).setup().get();
        Button finish = retry.findViewById(R.id.buttonFinishSetup);
        finish.performClick();
        // Finish stays disabled while the initialization runs, and is enabled again once the next
        // screen has been started.
        assertFalse(finish.isEnabled());
        HostRule.awaitNextStarted(retry);
        assertEquals(2, rule.host.actions.size());
        assertTrue(finish.isEnabled());
    }

    /**
     * A3: a scanned token; a merchant without a processing partner registers straight away and
     * its host settings set the business type.
     */
    @Test
    public void scannedTokenOfAMerchantWithoutProcessingPartnerSkipsShopAndBusinessType() {
        MerchantTokenActivity tokenScreen = Robolectric.buildActivity(MerchantTokenActivity.class).setup().get();
        tokenScreen.findViewById(R.id.buttonOpenQr).performClick();
        Intent scan = shadowOf(tokenScreen).getNextStartedActivity();
        // Camera permission is granted before the scanner activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        // The scanned text is wrapped in braces and in lower case, yet the field must still show
        // the token in its stored form.
        scanner.onBarcodeScanned("{" + HostRule.SOLO_FUEL.toLowerCase() + "}");
        assertTrue(scanner.isFinishing());
        // The scanner's result is passed back by hand, since the test drives both activities
        // itself.
        shadowOf(tokenScreen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(HostRule.SOLO_FUEL, ((EditText) tokenScreen.findViewById(R.id.editMerchantToken)).getText().toString());
        tokenScreen.findViewById(R.id.buttonRegisterDevice).performClick();

        Intent intent = HostRule.awaitNextStarted(tokenScreen);
        // Solo Fuel has cashiers, so the cashier gate comes before home.
        assertEquals(CashierLoginActivity.class.getName(), intent.getComponent().getClassName());
        // This merchant's settings come from the host: currency 840, the non-shop type, and
        // cashiers enabled.
        assertEquals("840", rule.lds.loadTerminalCurrency());
        assertFalse(rule.lds.isShopBusinessType());
        assertTrue(rule.lds.loadCashiersEnabled());
    }

    /** A6 from Settings: a changed type asks for a restart; only then is it saved and synced. */
    @Test
    public void businessTypeEditModeSavesAfterRestartConfirmation() {
        // Starting from the shop type, so picking restaurant-fuel is a change.
        rule.lds.saveBusinessType(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessTypeActivity.class)
                .putExtra("settingsEditMode", true);
        BusinessTypeActivity screen = Robolectric.buildActivity(BusinessTypeActivity.class, intent).setup().get();
        Button save = screen.findViewById(R.id.buttonFinishSetup);
        // In edit mode the Finish button reads Save.
        assertEquals(screen.getString(R.string.save), save.getText().toString());

        screen.findViewById(R.id.cardRestaurantFuel).performClick();
        save.performClick();
        View overlay = screen.findViewById(R.id.layoutRestartOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Dismissing the restart overlay drops the change, so the shop type is still saved.
        screen.findViewById(R.id.buttonDismissRestart).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(rule.lds.isShopBusinessType());

        screen.findViewById(R.id.cardRestaurantFuel).performClick();
        save.performClick();
        // Restart now saves the new type, queues a settings sync, opens MainActivity and finishes
        // this screen.
        screen.findViewById(R.id.buttonRestartNow).performClick();
        assertFalse(rule.lds.isShopBusinessType());
        assertTrue(EcruSettingsSyncStore.get(screen).hasPending());
        assertEquals("com.velnotra.switchpasspos.MainActivity",
                HostRule.awaitNextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A5, A7: a known device registers without a token; passive mode holds it until Update finds it active. */
    @Test
    public void passiveModeHoldsOnboardingUntilUpdate() throws Exception {
        // A device id the host already knows registers without a merchant token.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "known-device-01");
        // The test keeps this merchant object and later sets its mode to active, which changes
        // what the next Update gets.
        JSONObject merchant = rule.host.merchant(HostRule.MARKET_HALL).put("mode", "passive");
        Intent intent = HostRule.awaitNextStarted(clickNextOnWelcome());
        assertEquals(PassiveModeActivity.class.getName(), intent.getComponent().getClassName());
        // Registration saves the terminal id even while passive mode holds onboarding.
        assertEquals("T0001", rule.lds.loadTerminalId());
        assertTrue(rule.lds.loadPassiveModePending());

        PassiveModeActivity passive = Robolectric.buildActivity(PassiveModeActivity.class, intent).setup().get();
        passive.findViewById(R.id.buttonPassiveModeUpdate).performClick();
        // While the merchant stays passive, Update only shows the still-pending banner.
        HostRule.await(() -> HostRule.bannerText(passive).equals(passive.getString(R.string.passive_mode_still_pending)));

        merchant.put("mode", "active");
        passive.findViewById(R.id.buttonPassiveModeUpdate).performClick();
        intent = HostRule.awaitNextStarted(passive);
        // Once the merchant is active, Update clears the pending flag and moves on to business
        // type.
        assertEquals(BusinessTypeActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(rule.lds.loadPassiveModePending());
        assertEquals(3, rule.host.actions.size());
    }
}
