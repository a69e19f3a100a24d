/*
 * Robolectric tests drive the info, awards and more tabs through helpers from AppTestBase. Each
 * test starts the app, picks a tab by its tag and checks that screen: the page its WebView loads
 * and how back moves through the WebView's history, the help text it shows, the share and contact
 * intents it sends, and a reset dialog that clears setup and makes a fresh start open on the
 * settings tab.
 */
package gov.drasato.rocv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TabsTest extends AppTestBase {

    @Test
    public void infoShowsItsPageAndBackStepsThroughHistory() {
        InfoActivity info = tab(startApp().get(), "info");
        WebView web = (WebView) info.findViewById(R.id.info_webview);
        assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());
        // Following the page's link.
        shadowOf(web).pushEntryToHistory("file:///android_asset/info.html");
        shadowOf(web).pushEntryToHistory("file:///android_asset/sets.html");
        // With two history entries pushed, the first back press steps back in the WebView rather
        // than closing the screen: the shadow records one goBack call and the URL returns to
        // info.html.
        info.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("file:///android_asset/info.html", web.getUrl());
        assertFalse(info.isFinishing());
        // Only one history entry is left now, so back can no longer step inside the WebView and
        // the activity finishes.
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void awardsShowsItsText() {
        AwardsActivity awards = tab(startApp().get(), "awards");
        assertTrue(texts(awards.findViewById(R.id.trophy_root)).contains(awards.getString(R.string.trophy_help)));
        // The test checks both that the help text is shown under trophy_root and that the
        // activity's field holds the same string resource id.
        assertEquals(R.string.trophy_help, awards.mHelpString);
    }

    @Test
    public void moreShowsVersionSharesContactsAndResets() {
        // The setup flag is stored before the tab opens so that its removal by the reset can be
        // checked at the end.
        app().getPref().edit().putBoolean(ROCV.SETTING_SETUP_COMPLETE, true).commit();
        MoreActivity more = tab(startApp().get(), "more");
        assertEquals("1.0", text(more, R.id.more_version_text));

        click(more, R.id.more_share_btn);
        Intent share = nextIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(more.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(more.getString(R.string.share_body), share.getStringExtra(Intent.EXTRA_TEXT));
        click(more, R.id.more_contact_btn);
        Intent contact = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto:rocv@example.org", contact.getData().toString());

        click(more, R.id.more_reset_btn);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.reset_msg), shadowOf(reset).getMessage().toString());
        // Confirming the dialog with its positive button should remove the setup flag from the
        // preferences.
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertFalse(app().getPref().contains(ROCV.SETTING_SETUP_COMPLETE));
        // A new TabsActivity built after the reset opens on the "settings" tab, not the one left
        // before.
        TabsActivity next = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertEquals("settings", next.getTabHost().getCurrentTabTag());
    }
}
