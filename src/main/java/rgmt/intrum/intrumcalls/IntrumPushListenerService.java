package rgmt.intrum.intrumcalls;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles push data messages; a "call" action with a non-empty "to" asks the user to call that
 * number.
 */
public class IntrumPushListenerService extends FirebaseMessagingService
{
    static String TAG = "GCM";
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String from = message.getFrom();
        Map data = message.getData();
        try {
            // A missing "message" key or bad JSON throws, and the catch below logs it.
            String incomingMessage = data.get("message").toString();
            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Message: " + incomingMessage);
            JSONObject obj = new JSONObject(incomingMessage);
            String action = obj.optString("action","");
            final String to = obj.optString("to","");
            switch(action) {
                case "call": {
                    if (to.length() > 0){
                        // With no database or an empty session the event is dropped.
                        if (Constants.db != null){
                            //проверить, не пустой ли session
                            if (Constants.db.getSettings().session_id.isEmpty()){
                                //не была выполнена авторизация
                                Log.d("FIREBASE", "Пользователь не авторизован, пропускается событие");
                            } else {
                                //отправить в активити
                                Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
                                dialogIntent.setClass(this, MainActivity.class);
                                dialogIntent.putExtra("type", "askCall");
                                dialogIntent.putExtra("to", to);
                                // This callback runs off the main thread, so a live activity gets
                                // the dialog through runOnUiThread; otherwise MainActivity starts
                                // with the extras.
                                if (Constants.mainActivity != null){
                                    Constants.mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because mainActivity may be cleared
                                            // before the runnable runs.
                                            if(Constants.mainActivity != null){
                                                Constants.mainActivity.showCallDialog(to);
                                            }
                                        }
                                    });
                                } else {
                                    // NEW_TASK is required to start an activity from a
                                    // non-activity context.
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getApplicationContext().startActivity(dialogIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch(Exception e) {
            Log.e("FIREBASE",e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Outside the try, so it vibrates for every message, even failed or ignored ones.
        notifyVibrate();
    }

    public void notifyVibrate()
    {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 400 ms.
        v.vibrate(400L);
    }
}
