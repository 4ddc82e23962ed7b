package rgmt.intrum.intrumcalls;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private void push(String message) throws InterruptedException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "crm").putExtra("message", message);
        final ServiceController<IntrumPushListenerService> service = Robolectric.buildService(IntrumPushListenerService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private void assertCallPlaced(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:79001112233", call.getAction() + " " + call.getData());
    }

    @Test
    public void pushCallRequestAsksTheLoggedInUserOnScreenOrByStartingTheApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        push("{\"action\":\"call\",\"to\":\"79001112233\"}");
        assertNull(shadowOf(app).getNextStartedActivity());

        Constants.db.updateSessionSettings("s1");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        push("{\"action\":\"call\",\"to\":\"79001112233\"}");
        assertCallPlaced("Позвонить на номер 79001112233?");

        screen.pause().stop();
        push("{\"action\":\"call\",\"to\":\"79001112233\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("askCall 79001112233", started.getStringExtra("type") + " " + started.getStringExtra("to"));
        Robolectric.buildActivity(MainActivity.class, started).setup();
        assertCallPlaced("Позвонить на номер 79001112233?");
    }

    @Test
    public void serviceDialogAsksToCallOnlyForAskCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(ServiceDialog.class, new Intent().putExtra("type", "askCall").putExtra("to", "79001112233")).setup();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Позвонить на номер 79001112233?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:79001112233", call.getAction() + " " + call.getData());
        assertFalse(dialog.isShowing());

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ServiceDialog.class, new Intent().putExtra("type", "other").putExtra("to", "79001112233")).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshedTokenIsStoredAndGivenToTheCrm() throws Exception {
        final ServiceController<IntrumPushRegisterService> service = Robolectric.buildService(IntrumPushRegisterService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Constants.db.getSettings().push_key);
        login("secret");
        assertEquals(token, crm.pushKeys.get("ivanov"));
    }
}
