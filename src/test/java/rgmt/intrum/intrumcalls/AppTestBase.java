package rgmt.intrum.intrumcalls;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import crm.CrmServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's tests start from a new database, with the CRM replacement on this machine (account
 * ivanov / secret, "Иванов Иван") and the app's CRM setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    CrmServer crm;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Constants.mainActivity = null;
        Constants.telephonyInfo = null;
        Constants.phoneNumber = "";
        Constants.db = new Database(app);
        crm = new CrmServer(0, new File(app.getCacheDir(), "crm"), "ivanov:secret:Иванов Иван");
        System.setProperty("intrumcalls.crm_url", "http://localhost:" + crm.getPort());
    }

    @After
    public void stopCrm() {
        crm.stop();
        Constants.db.close();
    }

    void grantAllPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /** Runs one CallsSyncService command to its end. */
    void runService(Intent intent) throws InterruptedException {
        CallsSyncService service = Robolectric.buildService(CallsSyncService.class, intent).create().startCommand(0, 1).get();
        service.executor.shutdown();
        assertTrue(service.executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the broadcasts sent so far and runs the CallsSyncService commands they started. */
    void runStartedServices() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, CallsSyncService.class).equals(intent.getComponent())) {
                runService(intent);
            }
        }
    }

    void login(String password) throws InterruptedException {
        runService(new Intent(app, CallsSyncService.class).putExtra("act", "auth")
                .putExtra("domain", "dom").putExtra("login", "ivanov").putExtra("password", password));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
