package rgmt.intrum.intrumcalls;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The phone's SIM slots as its telephony service tells them: how many, which are ready, and each
 * SIM's subscriber id (null when the phone won't tell).
 */
public class TelephonyInfo {
    private String imsiSIM1 = null;
    private String imsiSIM2 = null;
    private boolean isSIM1Ready = false;
    private boolean isSIM2Ready = false;
    private boolean isDualSIM = false;

    public static TelephonyInfo getInstance(Context context) {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            info.isDualSIM = telephonyManager.getPhoneCount() > 1;
            info.isSIM1Ready = isSimReady(telephonyManager, 0);
            info.isSIM2Ready = info.isDualSIM && isSimReady(telephonyManager, 1);
            info.imsiSIM1 = getSubscriberId(context, telephonyManager, 0);
            info.imsiSIM2 = info.isDualSIM ? getSubscriberId(context, telephonyManager, 1) : null;
        }
        return info;
    }

    private static boolean isSimReady(TelephonyManager telephonyManager, int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        }
        return slot == 0 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static String getSubscriberId(Context context, TelephonyManager telephonyManager, int slot) {
        try {
            SubscriptionInfo subscription = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (subscription == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return telephonyManager.createForSubscriptionId(subscription.getSubscriptionId()).getSubscriberId();
            }
            return slot == 0 ? telephonyManager.getSubscriberId() : null;
        } catch (Exception e) {
            // без разрешения или на новых Android телефон не сообщает IMSI
            Log.d("DEBUG", "IMSI недоступен: " + e.getLocalizedMessage());
            return null;
        }
    }

    public String getImsiSIM1() {
        return imsiSIM1;
    }

    public String getImsiSIM2() {
        return imsiSIM2;
    }

    public boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    public boolean isSIM2Ready() {
        return isSIM2Ready;
    }

    public boolean isDualSIM() {
        return isDualSIM;
    }
}
