/*
 * Gets a real error from the host by initializing with a token it does not know. It then passes
 * that result's error info to ApiErrorDialogs on a started WelcomeActivity and reads the message
 * of the newest dialog through ShadowDialog.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.velnotra.switchpasspos.network.InitializationApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A11: the API error dialog shows a host error's HTTP code, message and error code. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorDialogsTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000011");

    @Test
    public void showsTheHostsAnswerToAnUnknownToken() {
        // The host answers this token with 401 Unauthorized and no error code of its own, so the
        // last line of the expected text uses the not-available label.
        InitializationApi.InitializationResult result = InitializationApi.initialize("T0001", "unknown-token");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ApiErrorDialogs.show(activity, R.string.api_error_title, result.getErrorInfo());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The labels are read from resources, and the three label-value pairs are joined by blank
        // lines.
        String expected = activity.getString(R.string.http_error_code_label) + " 401\n\n"
                + activity.getString(R.string.message_label) + " Unauthorized\n\n"
                + activity.getString(R.string.error_code_label) + " " + activity.getString(R.string.not_available_short);
        assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
