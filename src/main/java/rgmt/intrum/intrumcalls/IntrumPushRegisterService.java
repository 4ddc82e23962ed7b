package rgmt.intrum.intrumcalls;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class IntrumPushRegisterService extends FirebaseInstanceIdService {

    /**
     * The token is stored only when Constants.db exists; otherwise this refresh is not saved.
     */
    @Override
    public void onTokenRefresh() {
        //получаем токен
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FIREBASE", "Refreshed token: " + refreshedToken);
        //записываем его в базу
        if (Constants.db != null){
            Constants.db.updatePushKeySettings(refreshedToken);
        }
    }
}
