package rgmt.intrum.intrumcalls;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallsSyncServiceTest extends AppTestBase {
    private static final String[] STATES = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK};

    private void phoneState(int state) throws InterruptedException {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, STATES[state]));
        runStartedServices();
    }

    /** The phone's call log: rows of date (ms), number, type, duration, phone account. */
    private void callLog(Object[]... calls) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID));
        cursor.setResults(calls);
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, cursor);
    }

    private void submitLogin(MainActivity activity, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.textDomain)).setText("dom");
        ((EditText) activity.findViewById(R.id.textLogin)).setText("ivanov");
        ((EditText) activity.findViewById(R.id.textPassword)).setText(password);
        activity.findViewById(R.id.buttonAuth).performClick();
        runStartedServices();
    }

    @Test
    public void loginRefusedThenAcceptedThenNumberPrompt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        submitLogin(activity, "wrong");
        assertEquals("Неверный логин или пароль", text(activity, R.id.labelAuthInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());

        submitLogin(activity, "secret");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSettings).getVisibility());
        assertEquals("История звонков и записи разговоров передаются в CRM: dom.intrumnet.com и привязываются к сотруднику: Иванов Иван",
                text(activity, R.id.labelUserFIO));
        assertEquals(crm.sessions.keySet().iterator().next(), Constants.db.getSettings().session_id);
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", Constants.db.getSettings().pass_hash);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), android.R.id.message).endsWith("сотруднику: Иванов Иван"));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(prompt.getWindow().getDecorView(), android.R.id.message).startsWith("Не удалось автоматически определить"));

        crm.stop();
        submitLogin(activity, "secret");
        assertTrue(text(activity, R.id.labelAuthInfo).startsWith("Ошибка соединения с CRM"));
    }

    @Test
    public void loginKeepsThePhonesOwnNumber() throws Exception {
        grantAllPermissions();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+7 912 000-00-01");
        login("secret");
        assertEquals("79120000001", Constants.phoneNumber);
        assertEquals("79120000001", Constants.db.getSettings().local_phone_0);
    }

    @Test
    public void answeredCallIsRecordedQueuedAndSentWithItsRecording() throws Exception {
        grantAllPermissions();
        login("secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        long after = (Constants.db.getSettings().last_synced_call_timestamp + 5) * 1000L;

        phoneState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        File record = CallsSyncService.recordFile;
        assertEquals("CallsHistory", record.getParentFile().getName());
        Files.write(record.toPath(), "voice".getBytes(StandardCharsets.UTF_8));
        callLog(new Object[]{after - 60000, "89001110000", CallLog.Calls.INCOMING_TYPE, 10, null},
                new Object[]{after, "+7 900 111-22-33", CallLog.Calls.INCOMING_TYPE, 42, null});
        phoneState(TelephonyManager.CALL_STATE_IDLE);

        assertEquals(1, crm.calls.size());
        Map<String, String> call = crm.calls.get(0);
        assertEquals("79001112233 1 42", call.get("phone") + " " + call.get("type") + " " + call.get("duration"));
        assertEquals("voice", new String(Files.readAllBytes(new File(app.getCacheDir(), "crm/" + call.get("record")).toPath()), StandardCharsets.UTF_8));
        assertFalse(record.exists());
        assertEquals("Не синхронизировано звонков: 0", text(activity, R.id.labelTasksQueue));
    }

    @Test
    public void outgoingCallNamesItsRecordingAndUssdIsSkipped() throws Exception {
        grantAllPermissions();
        login("secret");
        runStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*100#"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "8 (900) 111-22-33"));
        runStartedServices();
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        File record = CallsSyncService.recordFile;
        assertTrue(record.getName().endsWith("_79001112233.3gp"));
        callLog();
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(CallsSyncService.recordFile);
    }

    @Test
    public void callsOfInactiveSimAreSkippedAndTheRestWaitForWifi() throws Exception {
        grantAllPermissions();
        login("secret");
        Constants.db.updatePhoneNumbersSetting("79120000001", "79120000002", true, false);
        Constants.db.updateSyncConnReqSettings(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        long after = (Constants.db.getSettings().last_synced_call_timestamp + 5) * 1000L;
        callLog(new Object[]{after, "79001112233", CallLog.Calls.OUTGOING_TYPE, 10, "11"},
                new Object[]{after + 1000, "79004445566", CallLog.Calls.INCOMING_TYPE, 20, "12"});
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, Constants.db.getDelayedTasksCount());
        assertTrue(crm.calls.isEmpty());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices();
        assertEquals(0, Constants.db.getDelayedTasksCount());
        assertEquals("79001112233 79120000001", crm.calls.get(0).get("phone") + " " + crm.calls.get(0).get("local_phone"));
    }

    @Test
    public void alarmAndBootRefreshTheStatusAndAnUnknownSessionEndsIt() throws Exception {
        login("secret");
        Constants.db.updatePushKeySettings("key1");
        app.sendBroadcast(new Intent("rgmt.intrum.intrumcalls.alarm"));
        runStartedServices();
        assertEquals("key1", crm.pushKeys.get("ivanov"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        assertEquals(IncomingCallReciever.ALARM_REQUEST_CODE, shadowOf(alarm.operation).getRequestCode());
        assertEquals("rgmt.intrum.intrumcalls.alarm", shadowOf(alarm.operation).getSavedIntent().getAction());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        crm.sessions.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        assertEquals("", Constants.db.getSettings().session_id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals("Сессия не найдена, войдите заново", text(activity, R.id.labelAuthInfo));
    }
}
