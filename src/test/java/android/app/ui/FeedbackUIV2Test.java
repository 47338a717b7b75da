/*
 * Drives the FeedbackUIV2 screen under Robolectric against StandInAppServer, which each test
 * starts before the screen is built. A test types into etContent and clicks tvSend. settle then
 * waits for OkHttp's running calls to end and idles the main looper, so answers reach the adapter.
 * The screen and the asserts share the contact and the newest message id, kept in ACacheUtils
 * under news_contact_key and news_max_id_key.
 */
package android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.OpenMtaSDK.R;
import com.nil.sdk.ui.vo.FeedBackBean;
import com.nil.sdk.utils.ACacheUtils;
import com.valsavia.mta.util.XMBOkHttp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.StandInAppServer;

/** The feedback conversation against the server stand-in: send, refresh, refusals. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUIV2Test {
    private FeedbackUIV2 ui;

    @Before
    public void open() throws Exception {
        // Started before setup, so any call the screen makes while opening has a server to reach.
        StandInAppServer.startHere();
        ui = Robolectric.buildActivity(FeedbackUIV2.class, new Intent(RuntimeEnvironment.getApplication(), FeedbackUIV2.class)).setup().get();
        settle();
    }

    /** Lets the app's HTTP calls finish and their answers reach the screen. */
    private static void settle() throws InterruptedException {
        // Polls at most 250 times, 20 ms apart (about 5 s), while OkHttp's dispatcher still has
        // calls running; idling then runs the callbacks they posted. If calls are still running
        // after that, the test goes on and its asserts decide.
        for (int i = 0; i < 250 && XMBOkHttp.getInstance().dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<FeedBackBean> news() {
        return ui.adapter.getData();
    }

    /**
     * A click does not always post: with no cached contact it opens the contact dialog instead, as
     * the first test shows.
     */
    private void send(String text) throws InterruptedException {
        ((EditText) ui.findViewById(R.id.etContent)).setText(text);
        ui.findViewById(R.id.tvSend).performClick();
        settle();
    }

    @Test
    public void aSentMessageIsListedOnTheNextRefresh() throws Exception {
        // On opening, the list holds a single row of developer type, before any user message.
        assertEquals(1, news().size());
        assertEquals(FeedbackUI.SenderType.developer.name(), news().get(0).getType());

        // No contact yet: the contact is asked for and kept, the message waits.
        send("视频无法导出");
        // With no cached contact, the click opened a dialog whose view is the EditText the contact
        // is typed into.
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(contact).getView()).setText("13812345678");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so whatever the save click posted runs before the cache and the list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13812345678", ACacheUtils.getCacheValue("news_contact_key"));
        // Saving the contact does not send the waiting message; it is still unlisted.
        assertEquals(1, news().size());

        // With a contact now cached, the same click sends: the field is cleared and the message is
        // appended at once, before the server answers.
        ui.findViewById(R.id.tvSend).performClick();
        assertEquals("", ((EditText) ui.findViewById(R.id.etContent)).getText().toString());
        assertEquals("视频无法导出", news().get(1).getContent());
        settle();

        // autoRefresh shows the spinner and calls the screen's listener. After settle the spinner
        // must be gone and the list rebuilt from the server: the opening row plus the sent
        // message, 2 rows and not 3.
        ui.refreshLayout.autoRefresh();
        settle();
        assertFalse(ui.refreshLayout.isRefreshing());
        assertEquals(2, news().size());
        FeedBackBean sent = news().get(1);
        assertEquals("视频无法导出", sent.getContent());
        assertEquals("user", sent.getType());
        // the newest id is remembered: nothing new until the server lists a newer one
        assertEquals(String.valueOf(sent.getID()), ACacheUtils.getCacheValue("news_max_id_key"));
        // A copy of the list is passed, so the check cannot change the adapter's own data.
        assertFalse(FeedbackUIV2.hasLatestNews(new ArrayList<>(news())));
    }

    @Test
    public void emptyAndIllegalMessagesAreRefused() throws Exception {
        // Caching a contact first makes sends skip the contact dialog and reach the content
        // checks.
        ACacheUtils.setCacheValue("news_contact_key", "13812345678");
        // Text of only spaces is refused with a toast.
        send("  ");
        assertEquals("输入的内容不能为空", ShadowToast.getTextOfLatestToast());
        // Text holding a surrogate pair is refused with the fb_illegal_utf8_tip string and left in
        // the field for editing.
        send("好评\uD83D\uDE00");
        assertEquals(ui.getString(R.string.fb_illegal_utf8_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("好评\uD83D\uDE00", ((EditText) ui.findViewById(R.id.etContent)).getText().toString());
        // No dialog was opened at all, since the contact was already cached.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A refresh lists only the opening row: neither refused text reached the server.
        ui.refreshLayout.autoRefresh();
        settle();
        assertEquals(1, news().size());
    }

    @Test
    public void savingTheShownContactUneditedKeepsIt() {
        // The dialog opened from item_contact shows the cached contact; saving it unedited must
        // leave the cached value as it was.
        ACacheUtils.setCacheValue("news_contact_key", "13812345678");
        ui.findViewById(R.id.item_contact).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13812345678", ACacheUtils.getCacheValue("news_contact_key"));
    }
}
