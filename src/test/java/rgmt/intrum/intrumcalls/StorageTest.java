package rgmt.intrum.intrumcalls;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StorageTest extends AppTestBase {

    @Test
    public void phoneNumbersAreNormalized() {
        assertEquals("79123456789", Constants.normalizePhoneNumber("8 (912) 345-67-89"));
        assertEquals("79123456789", Constants.normalizePhoneNumber("+7 912 345-67-89"));
        assertEquals("8912", Constants.normalizePhoneNumber("8912"));
        assertEquals("", Constants.normalizePhoneNumber("номер скрыт"));
    }

    @Test
    public void eachSettingsUpdateKeepsTheOtherFieldsAcrossRestart() {
        IntrumSettings defaults = Constants.db.getSettings();
        assertFalse(defaults.present);
        assertTrue(defaults.sync_sim1_active && !defaults.sync_sim2_active);
        Constants.db.updateAuthSettings("dom", "ivanov", "secret", "hash");
        Constants.db.updateSessionSettings("s1");
        Constants.db.updateUserSettings("Иванов Иван");
        Constants.db.updatePhoneNumbersSetting("79120000001", "79120000002", false, true);
        Constants.db.updateSyncConnReqSettings(1);
        Constants.db.updatePushKeySettings("key1");
        Constants.db.updateLastSyncedCallTimestamp(100);

        Constants.db.close();
        Constants.db = new Database(app);
        IntrumSettings sets = Constants.db.getSettings();
        assertTrue(sets.present);
        assertEquals("dom ivanov secret hash s1 Иванов Иван 79120000001 79120000002 false true 1 key1 100",
                sets.domain + " " + sets.login + " " + sets.password + " " + sets.pass_hash + " " + sets.session_id + " " + sets.userInfo
                        + " " + sets.local_phone_0 + " " + sets.local_phone_1 + " " + sets.sync_sim1_active + " " + sets.sync_sim2_active
                        + " " + sets.syncConnectionReq + " " + sets.push_key + " " + sets.last_synced_call_timestamp);
    }
}
