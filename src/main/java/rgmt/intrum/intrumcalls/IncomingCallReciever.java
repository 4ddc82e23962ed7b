package rgmt.intrum.intrumcalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

/**
 * Handles several broadcasts, starts CallsSyncService with an "act" extra naming the cause, and
 * tracks call state.
 */
public class IncomingCallReciever extends BroadcastReceiver {

    public static final int ALARM_REQUEST_CODE = 418931;
    private Context context;
    private Intent intent;
    private CallStateListener callStateListener = null;

    /**
     * Static because a manifest receiver gets a new instance per broadcast, so state must outlive
     * each instance.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    // Method to handle incoming call
    public void onIncomingCallReceived(Context ctx, String number, Date start){
        Log.d("DEBUG_CALL", "onIncomingCallReceived. Number: " + number + "; Start: " + start.toString());
    }

    // Method to handle answered incoming call
    public void onIncomingCallAnswered(Context ctx, String number, Date start){
        Log.d("DEBUG_CALL", "onIncomingCallAnswered. Number: " + number + "; Start: " + start.toString());
    }
    // Method to handle ended incoming call
    public void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
        Log.d("DEBUG_CALL", "onIncomingCallEnded. Number: " + number + "; Start: " + start.toString());
    }

    // Outgoing call
    public void onOutgoingCallStarted(Context ctx, String number, Date start){
        Log.d("DEBUG_CALL", "onOutgoingCallStarted. Number: " + number + "; Start: " + start.toString());
    }
    // Outgoing call ended
    public void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
        Log.d("DEBUG_CALL", "onOutgoingCallEnded. Number: " + number + "; Start: " + start.toString());
    }
    // Missed call
    public void onMissedCall(Context ctx, String number, Date start){
        Log.d("DEBUG_CALL", "onMissedCall. Number: " + number + "; Start: " + start.toString());
    }

    /**
     * Repeats of the last state are ignored. RINGING to OFFHOOK is an answered incoming call; IDLE
     * to OFFHOOK is outgoing; RINGING to IDLE is missed.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState == state){ return; }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Outgoing calls report savedNumber, filled earlier by the NEW_OUTGOING_CALL
                // broadcast.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    // Outgoing
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);

                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup missed call
                    onMissedCall(context, savedNumber, callStartTime);
                }else {
                    // isIncoming from the RINGING or OFFHOOK step picks which end callback fires.
                    if (isIncoming) {
                        onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                    }else {
                        onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                }
                break;
        }
        // Updated only after the switch so every branch above sees the previous state.
        lastState = state;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String actionName = intent.getAction();
        Log.d("DEBUG", "IncomingCallReciever::onReceive [action=" + actionName + "]");

        if (actionName == null){
            return;
        }

        switch(actionName){
            case "android.net.conn.CONNECTIVITY_CHANGE": {
                Log.d("DEBUG", "Изменилось состояние сети");
                Intent si = new Intent(ctx, CallsSyncService.class);
                si.putExtra("act","connectivityChange");
                // From API 26 a background start needs startForegroundService, and the service
                // must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(si);
                } else {
                    ctx.startService(si);
                }
                break;
            }
            case "android.intent.action.PHONE_STATE": {
                //When Receive state of call
                Intent i = new Intent(ctx, CallsSyncService.class);
                i.putExtra("act","phoneState");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }

                Bundle bundle = intent.getExtras();

                String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
                String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // Any state string other than OFFHOOK or RINGING counts as idle.
                int state = TelephonyManager.CALL_STATE_IDLE;

                if(!(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        state = TelephonyManager.CALL_STATE_RINGING;
                    }
                }
                onCallStateChanged(ctx, state, phoneNumber);
                break;
            }
            case "android.intent.action.NEW_OUTGOING_CALL": {
                //When Receive outgoing Call
                savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
                // An earlier receiver of this ordered broadcast may have rewritten the number; the
                // raw extra is used only when no result data is set.
                String numberToCall = getResultData();
                if (numberToCall == null) {
                    numberToCall= intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                }
                String firstCharPhoneNumber = String.valueOf(numberToCall.charAt(0));
                String lastCharPhoneNumber = String.valueOf(numberToCall.charAt(numberToCall.length()-1));
                //Отсеиваем запросы вида *100# - они тоже "звонки"
                if (TextUtils.equals(firstCharPhoneNumber, "*") && TextUtils.equals(lastCharPhoneNumber, "#") ){
                    Log.d("DEBUG", "USSD запрос, пропускаем");
                    return;
                }
                String finalOutgoingPhone = Constants.normalizePhoneNumber(numberToCall);
                // An empty normalized number starts no service.
                if (finalOutgoingPhone.isEmpty()){ return; }
                Log.d("DEBUG", "Исходящий вызов на номер: " + finalOutgoingPhone);
                Intent i = new Intent(ctx, CallsSyncService.class);
                i.putExtra("act","outgoingCall");
                i.putExtra("phoneNumber",finalOutgoingPhone);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            }
            case "rgmt.intrum.intrumcalls.alarm": {
                Log.d("DEBUG", "Сработал интервал!");
                Intent i = new Intent(ctx, CallsSyncService.class);
                i.putExtra("act","updateStatus");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            }
            case ("android.intent.action.BOOT_COMPLETED"): {
                Intent i = new Intent(ctx, CallsSyncService.class);
                i.putExtra("act","bootComplete");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(i);
                } else {
                    ctx.startService(i);
                }
                break;
            }
        }
    }
}
