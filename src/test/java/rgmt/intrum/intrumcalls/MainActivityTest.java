package rgmt.intrum.intrumcalls;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsLoginPaneWithSavedLoginAndWarnsOfMissingPermissions() {
        Constants.db.updateAuthSettings("dom", "ivanov", "", "");
        MainActivity activity = start();
        assertTrue(ACRA.isInitialised());
        assertNotNull(FirebaseApp.getInstance());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutSettings).getVisibility());
        assertEquals("dom", text(activity, R.id.textDomain));
        assertEquals("ivanov", text(activity, R.id.textLogin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warn_not_enough_rights).getVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startWithSessionShowsSettingsPaneAndRefreshesStatus() {
        grantAllPermissions();
        Constants.db.updateAuthSettings("dom", "ivanov", "secret", "");
        Constants.db.updateSessionSettings("s1");
        Constants.db.updateUserSettings("Иванов Иван");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSettings).getVisibility());
        assertEquals("История звонков и записи разговоров передаются в CRM: dom.intrumnet.com и привязываются к сотруднику: Иванов Иван",
                text(activity, R.id.labelUserFIO));
        assertEquals(View.GONE, activity.findViewById(R.id.warn_not_enough_rights).getVisibility());
        assertEquals("updateStatus", shadowOf(app).getNextStartedService().getStringExtra("act"));
    }

    @Test
    public void logoutClosesTheSessionAndClearsEverything() throws Exception {
        login("secret");
        ContentValues task = new ContentValues();
        task.put("call_date", 1);
        task.put("phone", "79001112233");
        task.put("local_phone", "");
        task.put("call_type", 1);
        task.put("duration", 5);
        Constants.db.addSyncTask(task);
        File records = new File(Environment.getExternalStorageDirectory(), "CallsHistory");
        assertTrue(records.mkdirs() && new File(records, "call.3gp").createNewFile());
        MainActivity activity = start();
        runStartedServices();

        activity.findViewById(R.id.buttonLogout).performClick();
        runStartedServices();
        assertTrue(crm.sessions.isEmpty());
        IntrumSettings sets = Constants.db.getSettings();
        assertEquals("ivanov", sets.login);
        assertEquals("", sets.password + sets.session_id + sets.userInfo);
        assertEquals(0, Constants.db.getDelayedTasksCount());
        assertFalse(records.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void ownNumberOnSingleSimIsNormalizedSavedAndShown() {
        Constants.db.updateSessionSettings("s1");
        MainActivity activity = start();
        activity.findViewById(R.id.buttonChangePhone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals(1, fields.size());
        fields.get(0).setText("8 (912) 345-67-89");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("79123456789", Constants.db.getSettings().local_phone_0);
        assertEquals("Ваш номер телефона: 79123456789", text(activity, R.id.labelPhoneNumber));
    }

    @Test
    public void ownNumbersOnDualSimKeepTheirSyncSwitchesAfterRestart() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        Constants.db.updateSessionSettings("s1");
        Constants.db.updatePhoneNumbersSetting("79120000009", "", true, false);
        MainActivity activity = start();
        activity.findViewById(R.id.buttonChangePhone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        List<CheckBox> switches = views(dialog.getWindow().getDecorView(), CheckBox.class);
        assertEquals("79120000009 ", fields.get(0).getText() + " " + fields.get(1).getText());
        fields.get(0).setText("89120000001");
        fields.get(1).setText("+7 912 000-00-02");
        switches.get(0).setChecked(false);
        switches.get(1).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ваш номер телефона: 79120000002", text(activity, R.id.labelPhoneNumber));

        Constants.db = new Database(app);
        IntrumSettings sets = Constants.db.getSettings();
        assertEquals("79120000001 79120000002 false true", sets.local_phone_0 + " " + sets.local_phone_1 + " " + sets.sync_sim1_active + " " + sets.sync_sim2_active);
        assertEquals("Ваш номер телефона: 79120000002", text(start(), R.id.labelPhoneNumber));
    }

    @Test
    public void syncConnectionRuleIsSavedAndShown() {
        Constants.db.updateSessionSettings("s1");
        MainActivity activity = start();
        assertEquals("Синхронизировать при любом подключении к Интернет", text(activity, R.id.labelSyncConnection));
        activity.findViewById(R.id.buttonChangeSyncConn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(1, Constants.db.getSettings().syncConnectionReq);
        assertEquals("Синхронизировать только при Wi-Fi подключении", text(activity, R.id.labelSyncConnection));
    }
}
