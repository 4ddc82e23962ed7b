package rgmt.intrum.intrumcalls;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;

/**
 * ACRA sends crash reports by HTTP POST to the endpoint given here.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://reports.example/crash_reports.php")
public class IntrumCallsApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("DEBUG","ACRA INIT");
        // ACRA starts before Firebase so crashes during Firebase setup are reported too.
        ACRA.init(this);
        //FIREBASE
        FirebaseApp.initializeApp(getApplicationContext());
        // Any exception from this second init is discarded.
        try {
            FirebaseApp.initializeApp(this);

        }catch (Exception e){
        }
    }
}
