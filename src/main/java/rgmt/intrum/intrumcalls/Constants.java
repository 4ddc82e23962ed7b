package rgmt.intrum.intrumcalls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * State shared by the screen and the services of the app.
 */
public class Constants {
    // база данных настроек и задач синхронизации
    public static Database db = null;
    // открытое главное окно, null когда оно не на экране
    public static MainActivity mainActivity = null;
    public static TelephonyInfo telephonyInfo = null;
    public static boolean isDualSIM = false;
    // собственный номер телефона, если телефон его сообщает
    public static String phoneNumber = "";
    // канал нотификаций сервиса синхронизации
    public static final String SYNC_CHANNEL_ID = "calls_sync";

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(SYNC_CHANNEL_ID, "Синхронизация звонков", NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /**
     * Gives the form 7XXXYYYYYYY: digits only, an 11-digit number starting with 8 gets 7 in its
     * place; a text with no digits gives "".
     */
    public static String normalizePhoneNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        }
        return digits;
    }
}
