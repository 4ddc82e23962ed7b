/*
 * Drives the app's single screen: it requests phone, audio, storage and network permissions, opens
 * the shared settings database, and shows either a login panel or a settings panel depending on
 * whether a session id is stored. Login, logout and status refresh are not performed here; each is
 * handed to CallsSyncService as an intent whose "act" extra names the operation. While started or
 * resumed, the activity stores itself in Constants.mainActivity, and its public methods
 * setAuthInProgress, setAuthResult, updateTasksQueuedCounter and updateSyncConnReqLabel switch
 * panels and refresh labels. Dialogs let the user edit per-SIM phone numbers, choose the
 * connection type required for syncing, and confirm an outgoing call.
 */
package rgmt.intrum.intrumcalls;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.List;

/**
 * Three overlapping panels (waiting, login, settings) are switched by visibility, not by separate
 * activities. Every view field below is bound once in onCreate and stays null until then, so the
 * public update methods must not be called before onCreate has run.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // контекст приложения
    private Context context = null;
    // окна приложения
    private FrameLayout layoutWaiting = null;
    private LinearLayout layoutLogin = null;
    private LinearLayout layoutSettings = null;
    // кнопка авторизации
    private Button btnLogin = null;
    // поля для запроса авторизации
    private EditText txtDomain = null;
    private EditText txtLogin = null;
    private EditText txtPassword = null;
    // сообщение о результате авторизации
    private TextView labelAuthInfo = null;
    // лэйбл с именем пользователя
    private TextView labelUserFIOValue = null;
    // кнопка завершения сессии (logout)
    private Button btnLogout = null;
    // количество задач в очереди на отправку
    private TextView labelTasksQueueValue = null;
    /**
     * Shows textAppInfo2 filled with the numbers of the SIMs marked active, joined by a comma when
     * both are active.
     */
    private TextView labelPhoneNumberValue = null;
    private Button btnChangePhone = null;

    /**
     * Reflects syncConnectionReq from the settings: 0 means any connection, and any other value
     * means Wi-Fi only.
     */
    private TextView labelSyncConnection = null;
    private Button buttonChangeSyncConn = null;

    /**
     * Container of the missing-permissions warning; it becomes visible only when isAllRightGranted
     * returns false after the permission request has completed.
     */
    private LinearLayout labelWarnNotEnoughRights = null;

    // текст информационного окна
    private String textAppInfo0 = "Внимание! Вся история звонков и запись разговоров с данного телефона будет передаваться в CRM систему и привязываться к сотруднику: ";
    /**
     * Formatted with the CRM host, built from the saved domain, as %1$s and the stored user info
     * as %2$s; used in onCreate and in setAuthResult.
     */
    private String textAppInfo1 = "История звонков и записи разговоров передаются в CRM: %1$s и привязываются к сотруднику: %2$s";
    private String textAppInfo2 = "Ваш номер телефона: %1$s";
    /**
     * Filled in onResume and updateTasksQueuedCounter with getDelayedTasksCount turned into a
     * string.
     */
    private String textAppInfo3 = "Не синхронизировано звонков: %1$s";
    // wakelock для не выключения экрана
    private PowerManager.WakeLock screenLock = null;
    // диалог запроса разрешений уже был показан
    private boolean permissionAsked = false;

    /**
     * The permission request and the database are set up first, then views are bound and the
     * stored session decides which panel is shown; the askCall dialog and the status refresh come
     * last, after a panel is already chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUG", "onCreate");
        // Создадим каналы нотификаций если еще не созданы
        Constants.createNotificationChannels(this);
        // по умолчанию диалог запроса разрешения еще не был показан
        permissionAsked = false;
        // Kept as a field so the anonymous click listeners below can start the service; it refers
        // to this activity.
        context = this;
        setContentView(R.layout.activity_main);

        // предупреждение о недостающих разрешениях скрыто до окончания запроса
        labelWarnNotEnoughRights = findViewById(R.id.warn_not_enough_rights);
        labelWarnNotEnoughRights.setVisibility(View.GONE);

        // результат проверки не используется
        ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        // Both callbacks do the same thing whatever the user chose: they re-evaluate the warning
        // with isAllRightGranted and set permissionAsked, so that onResume keeps the warning
        // current from then on.
        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                Log.d("DEBUG", "Permissions granted");
                // сработает, когда все разрешения были даны
                if (labelWarnNotEnoughRights != null) {
                    labelWarnNotEnoughRights.setVisibility(isAllRightGranted() ? View.GONE : View.VISIBLE);
                }
                // запрос был
                permissionAsked = true;
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.d("DEBUG", "Denied permissions: " + deniedPermissions.toString());
                // сработает, когда отказались
                if (labelWarnNotEnoughRights != null) {
                    labelWarnNotEnoughRights.setVisibility(isAllRightGranted() ? View.GONE : View.VISIBLE);
                }
                // запрос был
                permissionAsked = true;
            }
        };

        // Any exception thrown while building or launching the request is only logged; in that
        // case the callbacks do not run, permissionAsked stays false, and onResume never shows the
        // warning.
        try {
            TedPermission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage("С выключенным разрешением, приложение будет работать неправильно\n\nВключите разрешение в [Настройки] > [Разрешения]")
                    .setPermissions(
                            Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED)
                    .check();
        } catch (Exception e) {
            Log.d("DEBUG", "TedPermission Error: " + e.getMessage());
        }

        // запрос отключения оптимизации энергопотребления
        askDisableBatteryOptimization();

        // подключаяемся к БД если еще не создали
        if (Constants.db == null) {
            // The handle is static in Constants, so it outlives this activity instance and is
            // created only when no earlier code in the process has created it.
            Constants.db = new Database(this);
        }

        // начальное окно заставка
        layoutWaiting = findViewById(R.id.layoutWaiting);
        // основное окно с настройками для авторизации
        layoutLogin = findViewById(R.id.layoutLogin);
        // окно настроек
        layoutSettings = findViewById(R.id.layoutSettings);
        // кнопка авторизации
        btnLogin = findViewById(R.id.buttonAuth);
        // поля для авторизации
        txtDomain = findViewById(R.id.textDomain);
        txtLogin = findViewById(R.id.textLogin);
        txtPassword = findViewById(R.id.textPassword);
        // сообщение о результате авторизации
        labelAuthInfo = findViewById(R.id.labelAuthInfo);
        // лэйбл с именем пользователя
        labelUserFIOValue = findViewById(R.id.labelUserFIO);
        // кнопка завершения сессии (logout)
        btnLogout = findViewById(R.id.buttonLogout);
        // надпись счетчика задач
        labelTasksQueueValue = findViewById(R.id.labelTasksQueue);
        // надпись вашего номера телефона
        labelPhoneNumberValue = findViewById(R.id.labelPhoneNumber);
        btnChangePhone = findViewById(R.id.buttonChangePhone);

        labelSyncConnection = findViewById(R.id.labelSyncConnection);
        buttonChangeSyncConn = findViewById(R.id.buttonChangeSyncConn);

        // подключаемся к базе и получаем настойки
        IntrumSettings sets = Constants.db.getSettings();

        // стартовое окно ожидания обработки данных
        layoutWaiting.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        // выбираем окно для отоборажения сразу при старт прилоежния
        // если сессия не открыта то покажем окно регистрации
        if (sets.session_id.isEmpty()) {
            // подставим сохранённые данные для входа
            txtDomain.setText(sets.domain);
            txtLogin.setText(sets.login);
            txtPassword.setText(sets.password);
            // An empty session id is the only test for being logged out; the saved domain, login
            // and password prefill the form so signing in again needs only a tap.
            layoutWaiting.setVisibility(View.INVISIBLE);
            layoutLogin.setVisibility(View.VISIBLE);
            layoutSettings.setVisibility(View.INVISIBLE);
        }
        // если все хорошо то покажем окно настроек
        else {
            // Example: domain "acme" and user info "X" produce a label naming "acme" plus the
            // fixed host suffix as the CRM and "X" as the employee.
            labelUserFIOValue.setText(String.format(textAppInfo1, sets.domain + ".intrumnet.com", sets.userInfo));
            layoutWaiting.setVisibility(View.INVISIBLE);
            layoutLogin.setVisibility(View.INVISIBLE);
            layoutSettings.setVisibility(View.VISIBLE);
        }
        // Starts with an empty result line; only setAuthResult and the logout handler write to it
        // afterwards.
        labelAuthInfo.setText("");

        // обработчик нажатия кнопки авторизации
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("DEBUG", "Кнопка авторизации");
                labelAuthInfo.setText("");
                // старт нового сервиса с аргументом, чтобы попросил сеанс
                Intent intent = new Intent(context, CallsSyncService.class);
                // The raw field values are passed without any validation, so empty domain, login
                // or password reach the service as empty strings; the panels change only later,
                // through setAuthInProgress and setAuthResult.
                intent.putExtra("act", "auth");
                intent.putExtra("domain", txtDomain.getText().toString());
                intent.putExtra("login", txtLogin.getText().toString());
                intent.putExtra("password", txtPassword.getText().toString());

                // From Android O, background apps may not start ordinary services, so
                // startForegroundService is used; that contract requires the service to call
                // startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        });

        // обработчик нажатия кнопки логаут
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // подключаяемся к базе и получаем сессию
                Log.d("DEBUG", "Кнопка разавторизации");
                // Without a database the tap does nothing at all. With one, the local logout below
                // always runs, whether or not a session was active and whatever the service later
                // reports.
                if (Constants.db != null) {
                    IntrumSettings sets = Constants.db.getSettings();
                    // если активна сессия то надо разавторизоваться
                    if (!sets.domain.isEmpty() && !sets.session_id.isEmpty()) {
                        // запустить процесс логаута
                        Intent intent = new Intent(context, CallsSyncService.class);
                        // The domain and session id are copied into the intent before the local
                        // settings are wiped below, so the service still receives them even though
                        // the database no longer holds the session.
                        intent.putExtra("act", "logout");
                        // передаем данные сессии
                        intent.putExtra("domain", sets.domain);
                        intent.putExtra("sessionId", sets.session_id);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    }

                    // разавторизация, очистка хранилища и вернуть на страницу авторизации
                    Constants.db.updateAuthSettings(sets.domain, sets.login, "", "");
                    // With the session id blanked, the next onCreate shows the login panel. Domain
                    // and login are written back unchanged, which is why the form is refilled from
                    // sets below while the password field is cleared.
                    Constants.db.updateSessionSettings("");
                    Constants.db.updateUserSettings("");
                    // удалить задачи на синхронизацию
                    Constants.db.clearSyncTasksTable();
                    // очистка папки с записью разговоров
                    clearRecordsFolder();
                    // поменять картинку экрана
                    txtDomain.setText(sets.domain);
                    txtLogin.setText(sets.login);
                    txtPassword.setText("");
                    layoutWaiting.setVisibility(View.INVISIBLE);
                    layoutLogin.setVisibility(View.VISIBLE);
                    layoutSettings.setVisibility(View.INVISIBLE);
                    labelAuthInfo.setText("");
                }
            }
        });

        btnChangePhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null argument makes askNumber show its default prompt.
                askNumber(null);
            }
        });

        buttonChangeSyncConn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen value is saved and the label refreshed inside the dialog's own click
                // handler.
                askSyncConnReq();
            }
        });

        // Если при открытии главного окна поступил вызов "askCall" спросим, позвонить?
        Intent intent = getIntent();
        // A caller can open this activity with the extra "type" set to "askCall" and the target
        // number in "to"; any other type is ignored.
        if (intent != null && intent.hasExtra("type")) {
            switch (intent.getStringExtra("type")) {
                case "askCall":
                    // номер для вызова
                    if (intent.hasExtra("to")) {
                        // When "to" is absent, no dialog appears.
                        showCallDialog(intent.getStringExtra("to"));
                    }
                    break;
                default:
                    break;
            }
        }

        // Each onCreate with a stored session asks the service for an updateStatus run; nothing is
        // sent when logged out.
        if (Constants.db != null) {
            IntrumSettings sets2 = Constants.db.getSettings();
            if (!sets2.session_id.isEmpty()) {
                // если уже вошли, выполним обновление статуса
                Intent intentUpdate = new Intent(context, CallsSyncService.class);
                intentUpdate.putExtra("act", "updateStatus");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentUpdate);
                } else {
                    context.startService(intentUpdate);
                }
            }
        }
    }

    /**
     * Has an empty body, so the call in onCreate changes nothing.
     */
    private void askDisableBatteryOptimization() {
        // запрос отключён
    }

    /**
     * Builds the phone-number dialog in one of two shapes, chosen by TelephonyInfo.isDualSIM: a
     * single numeric field, or two rows each holding an enable checkbox, a label and a field. A
     * non-empty textForNumber replaces the default prompt. Nothing is saved until OK is pressed;
     * Cancel only closes the dialog.
     */
    private void askNumber(String textForNumber) {
        // спрашивает номер телефона пользователя
        if (Constants.telephonyInfo == null) {
            // TelephonyInfo is cached statically and created only on the first call.
            Constants.telephonyInfo = TelephonyInfo.getInstance(this);
        }

        TelephonyInfo telephonyInfo = Constants.telephonyInfo;
        String imsiSIM1 = telephonyInfo.getImsiSIM1();
        String imsiSIM2 = telephonyInfo.getImsiSIM2();

        boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
        boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

        // Refreshed each time the dialog opens.
        Constants.isDualSIM = telephonyInfo.isDualSIM();

        boolean isDualSIM = telephonyInfo.isDualSIM();

        // Used only for the debug log line.
        String simInfo = " IME1 : " + imsiSIM1 +
                "\n" + " IME2 : " + imsiSIM2 +
                "\n" + " IS DUAL SIM : " + isDualSIM +
                "\n" + " IS SIM1 READY : " + isSIM1Ready +
                "\n" + " IS SIM2 READY : " + isSIM2Ready + "\n";
        Log.d("DEBUG", simInfo);

        // показать окно регистрации телефона
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Ваш номер телефона");
        if (textForNumber != null && !textForNumber.isEmpty()) {
            alert.setMessage(textForNumber);
        } else {
            alert.setMessage("Ваш номер телефона (в формате 7XXXYYYYYYY)");
        }

        if (!isDualSIM) {
            final EditText input = new EditText(this);
            // подставить номер из базы
            if (Constants.db != null) {
                IntrumSettings sets = Constants.db.getSettings();
                if (!sets.local_phone_0.isEmpty()) {
                    input.setText(sets.local_phone_0);
                }
            }
            // TYPE_CLASS_NUMBER gives a digit keypad; the text still goes through
            // normalizePhoneNumber before it is saved.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String str = Constants.normalizePhoneNumber(input.getText().toString());
                    Log.d("DEBUG", "Новый номер телефона: " + str);
                    if (Constants.db != null) {
                        // Single-SIM save: the number goes to the first slot, the second slot is
                        // emptied, SIM 1 is marked active and SIM 2 inactive.
                        Constants.db.updatePhoneNumbersSetting(str, "", true, false);
                        labelPhoneNumberValue.setText(String.format(textAppInfo2, str));
                    }
                }
            });
        } else {
            // показать двое полей ввода и переключатели возможности их обработки
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each row holds, in order, a checkbox, a label and an input; the input has weight 1,
            // so it takes the width left after the checkbox and label.
            LinearLayout ll0 = new LinearLayout(this);
            ll0.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label0 = new TextView(this);
            label0.setText("SIM 1: ");
            final EditText input0 = new EditText(this);
            if (Constants.db != null) {
                IntrumSettings sets = Constants.db.getSettings();
                if (!sets.local_phone_0.isEmpty()) {
                    input0.setText(sets.local_phone_0);
                }
            }
            input0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            input0.setInputType(InputType.TYPE_CLASS_NUMBER);
            final CheckBox simCheckBox0 = new CheckBox(this);
            // Checked by default; replaced by the stored flag further down when the database
            // exists.
            simCheckBox0.setChecked(true);
            ll0.addView(simCheckBox0, 0);
            ll0.addView(label0, 1);
            ll0.addView(input0, 2);
            linearLayout.addView(ll0, 0);

            LinearLayout ll1 = new LinearLayout(this);
            ll1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label1 = new TextView(this);
            label1.setText("SIM 2: ");
            final EditText input1 = new EditText(this);
            if (Constants.db != null) {
                IntrumSettings sets = Constants.db.getSettings();
                if (!sets.local_phone_1.isEmpty()) {
                    input1.setText(sets.local_phone_1);
                }
            }
            input1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            input1.setInputType(InputType.TYPE_CLASS_NUMBER);
            final CheckBox simCheckBox1 = new CheckBox(this);
            simCheckBox1.setChecked(true);
            ll1.addView(simCheckBox1, 0);
            ll1.addView(label1, 1);
            ll1.addView(input1, 2);
            linearLayout.addView(ll1, 1);
            // задать состояние переключателей с настоек
            if (Constants.db != null) {
                // With a database, the stored numbers and active flags override the defaults set
                // above. Without one, both boxes stay checked and both fields stay empty.
                IntrumSettings sets = Constants.db.getSettings();
                if (!sets.local_phone_0.isEmpty()) {
                    input0.setText(sets.local_phone_0);
                }
                if (!sets.local_phone_1.isEmpty()) {
                    input1.setText(sets.local_phone_1);
                }
                simCheckBox0.setChecked(sets.sync_sim1_active);
                simCheckBox1.setChecked(sets.sync_sim2_active);
            }
            alert.setView(linearLayout);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String str0 = Constants.normalizePhoneNumber(input0.getText().toString());
                    String str1 = Constants.normalizePhoneNumber(input1.getText().toString());
                    boolean checked0 = simCheckBox0.isChecked();
                    boolean checked1 = simCheckBox1.isChecked();
                    Log.d("DEBUG", "Первый новый номер телефона: " + str0 + "; " + (checked0 ? "активен" : "не активен"));
                    Log.d("DEBUG", "Второй новый номер телефона: " + str1 + "; " + (!checked1 ? "не активен" : "активен"));
                    if (Constants.db != null) {
                        Constants.db.updatePhoneNumbersSetting(str0, str1, checked0, checked1);
                        // With numbers N0 and N1: both checked gives "N0, N1"; only the second
                        // checked gives "N1"; neither checked gives an empty string, so the label
                        // ends right after the colon. Unchecked numbers are still saved, just not
                        // shown.
                        String resultNumbers = (checked0 ? str0 : "") + (!checked0 || !checked1 ? "" : ", ") + (!checked1 ? "" : str1);
                        labelPhoneNumberValue.setText(String.format(textAppInfo2, resultNumbers));
                    }
                }
            });
        }

        // Cancel has no action; the dialog closes and nothing is stored.
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Shows a two-item list with no OK button; tapping an item saves it at once, and AlertDialog
     * closes the list after an adapter item is clicked.
     */
    private void askSyncConnReq() {
        // Запрос на тип подключения для возможности синхронизации
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Выберите требуемый тип подключения:");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Любое");
        arrayAdapter.add("Только Wi-Fi");

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                Log.d("DEBUG", "Новое требование к подключению: " + strName);
                // 0 - любое подключение, 1 - только Wi-Fi
                int connectionReq = 0;
                // The choice is matched by its display text, so an item whose text matches no case
                // falls to the default branch and keeps 0, meaning any connection.
                switch (strName) {
                    case "Любое":
                        connectionReq = 0;
                        break;
                    case "Только Wi-Fi":
                        connectionReq = 1;
                        break;
                    default:
                        break;
                }
                // задать новое требование к подключению в базу
                if (Constants.db != null) {
                    Constants.db.updateSyncConnReqSettings(connectionReq);
                }
                // The label is rebuilt from the database, so it shows what was actually stored.
                updateSyncConnReqLabel();
            }
        });
        builderSingle.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builderSingle.show();
    }

    /**
     * Deletes every entry directly inside the CallsHistory directory on external storage, then the
     * directory itself; when the path is not a directory, nothing happens. Each deletion is
     * wrapped separately so one failure does not stop the rest. File.delete reports an ordinary
     * failure by returning false, which is not checked, so only thrown exceptions reach the log.
     */
    private void clearRecordsFolder() {
        // очистка папки с записью разговоров
        try {
            File recordsFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallsHistory/");
            if (recordsFolder.isDirectory()) {
                String[] files = recordsFolder.list();
                for (int i = 0; i < files.length; i++) {
                    try {
                        new File(recordsFolder, files[i]).delete();
                    } catch (Exception e) {
                        Log.d("DEBUG", "Не удалось удалить файл " + files[i] + ": " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
                try {
                    recordsFolder.delete();
                } catch (Exception e) {
                    Log.d("DEBUG", "Не удалось удалить каталог записей: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.d("DEBUG", "Ошибка при удалении каталога записей разговоров: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // The static reference is cleared as soon as the activity leaves the foreground; onResume
        // and onStart set it again.
        Constants.mainActivity = null;
        // не давать WakeLock на экран
        if (screenLock != null) {
            // Released on every pause and set to null, so the next onResume acquires a new lock;
            // while held, the lock keeps the screen on.
            try {
                screenLock.release();
                screenLock = null;
            } catch (Exception e) {
                Log.d("DEBUG", "screenLock release failed: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // не давать гасить экран, пока приложение открыто
        if (screenLock == null) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on if it is off; acquire without a
                    // timeout holds the lock until the release in onPause.
                    screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "INTRUMCALLS:WAKELOCK");
                    screenLock.acquire();
                }
            } catch (Exception e) {
                Log.d("DEBUG", "screenLock acquire failed: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        Log.d("DEBUG", "onResume");
        Constants.mainActivity = this;
        // выведем строку с количеством синхронизируемых звонков
        if (Constants.db != null) {
            // The queue counter, phone numbers and connection label are rebuilt from the database
            // on every resume, not only at creation.
            IntrumSettings sets = Constants.db.getSettings();
            labelTasksQueueValue.setText(String.format(textAppInfo3, String.valueOf(Constants.db.getDelayedTasksCount())));

            // Same joining rule as the dual-SIM dialog: only SIM 1 active gives just
            // local_phone_0, and both active gives the two numbers separated by a comma.
            String resultNumbers = (sets.sync_sim1_active ? sets.local_phone_0 : "") + (!sets.sync_sim1_active || !sets.sync_sim2_active ? "" : ", ") + (sets.sync_sim2_active ? sets.local_phone_1 : "");
            labelPhoneNumberValue.setText(String.format(textAppInfo2, resultNumbers));

            // Any value other than 0 is shown as Wi-Fi only.
            if (sets.syncConnectionReq == 0)
                labelSyncConnection.setText("Синхронизировать при любом подключении к Интернет");
            else
                labelSyncConnection.setText("Синхронизировать только при Wi-Fi подключении");
        }
        // если разрешения запрашивались, напомним об отсутствии тех разрешений или правильно уберем сообщение из видимости
        if (permissionAsked) {
            // Until the permission request has finished, the warning stays hidden; after it, each
            // return to the screen (for example from system settings) re-checks the grants.
            if (labelWarnNotEnoughRights != null) {
                labelWarnNotEnoughRights.setVisibility(isAllRightGranted() ? View.GONE : View.VISIBLE);
            }
        }
        super.onResume();
    }

    /**
     * Checks eleven permissions in a fixed order with ActivityCompat.checkSelfPermission,
     * returning false at the first one not granted and true only when every one is granted.
     */
    public boolean isAllRightGranted() {

        int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        result = ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Public refresh for the pending-sync label; it also re-registers the activity in
     * Constants.mainActivity. It does nothing without a database and touches views, so it must run
     * on the UI thread.
     */
    public void updateTasksQueuedCounter() {
        // выведем строку с количеством синхронизируемых звонков
        Constants.mainActivity = this;
        if (Constants.db != null) {
            labelTasksQueueValue.setText(String.format(textAppInfo3, String.valueOf(Constants.db.getDelayedTasksCount())));
        }
    }

    /**
     * Rereads syncConnectionReq and rewrites the connection label with the same rule as onResume;
     * like the counter refresh, it re-registers the activity and must run on the UI thread.
     */
    public void updateSyncConnReqLabel() {
        Constants.mainActivity = this;
        if (Constants.db != null) {
            IntrumSettings sets = Constants.db.getSettings();
            if (sets.syncConnectionReq == 0)
                labelSyncConnection.setText("Синхронизировать при любом подключении к Интернет");
            else
                labelSyncConnection.setText("Синхронизировать только при Wi-Fi подключении");
        }
    }

    /**
     * The activity registers itself as soon as it is visible; onStop and onDestroy clear the
     * reference again.
     */
    @Override
    protected void onStart() {
        Constants.mainActivity = this;
        super.onStart();
    }

    @Override
    protected void onStop() {
        Constants.mainActivity = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Constants.mainActivity = null;
        super.onDestroy();
    }

    /**
     * Shows a message with a single OK button. On OK, if neither a saved SIM 1 number nor
     * Constants.phoneNumber is present (null and empty both count as missing), it opens askNumber
     * with a prompt asking for manual entry. Dismissing the dialog without OK skips this check.
     */
    public void showInfoDialog(String title, String message) {
        // вывести диалоговое окно в ответ на авторизацию
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d("DEBUG", "Информационное окно - ОК");
                IntrumSettings sets = null;
                if (Constants.db != null) {
                    sets = Constants.db.getSettings();
                    if ((sets.local_phone_0 == null || sets.local_phone_0.isEmpty()) && (Constants.phoneNumber == null || Constants.phoneNumber.isEmpty())) {
                        askNumber("Не удалось автоматически определить Ваш номер телефона, укажите его вручную (в формате 7XXXYYYYYYY)");
                    }
                }
            }
        });
        alert.show();
    }

    /**
     * Asks before calling the given number. OK builds an ACTION_CALL intent with a tel: URI, and
     * ACTION_CALL places the call directly rather than opening the dialer for confirmation.
     */
    public void showCallDialog(final String to) {
        // спросить у пользователя, позвонить?
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Совершить вызов?");
        alert.setMessage("Позвонить на номер " + to + "?");
        // This local variable shadows the context field, so the listener refers to this activity
        // typed as MainActivity.
        final MainActivity context = this;
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Intent intentCall = new Intent(Intent.ACTION_CALL);
                    intentCall.setData(Uri.parse("tel:" + to));
                    // The call starts only if CALL_PHONE is granted at the moment of the tap.
                    // Otherwise, or with no dialer, the user is told the call failed.
                    int result = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        context.startActivity(intentCall);
                    } else {
                        Toast.makeText(context, "Не удалось позвонить на номер " + to, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Не удалось позвонить на номер " + to, Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Ends the waiting state and picks the panel by isSuccess. On success it reloads the settings
     * to show the CRM host and user info, then opens the warning dialog, whose OK may lead on to
     * askNumber. The bottom line shows message unless it is null or the literal text "null"; for
     * example, a message of "null" leaves the line empty.
     */
    public void setAuthResult(boolean isSuccess, String message) {
        // из сервиса приходит результат авторизации
        Log.d("DEBUG", "MainActivity: авторизация: " + (isSuccess ? "успех" : "провал") + "; сообщение: " + message);
        // закончим экран ожидания
        layoutWaiting.setVisibility(View.INVISIBLE);
        // если все получилось переходим к окну настроек
        if (isSuccess) {
            layoutLogin.setVisibility(View.INVISIBLE);
            layoutSettings.setVisibility(View.VISIBLE);
            if (Constants.db != null) {
                IntrumSettings sets = Constants.db.getSettings();
                labelUserFIOValue.setText(String.format(textAppInfo1, sets.domain + ".intrumnet.com", sets.userInfo));
                // вывести диалоговое окно в ответ на авторизацию
                showInfoDialog("Внимание!", textAppInfo0 + sets.userInfo);
            }
        }
        // иначе вернём окно авторизации
        else {
            layoutLogin.setVisibility(View.VISIBLE);
            layoutSettings.setVisibility(View.INVISIBLE);
        }
        // выводим сообщение в строке внизу
        if (message != null && !"null".equals(message)) {
            labelAuthInfo.setText(message);
        } else {
            labelAuthInfo.setText("");
        }
    }

    /**
     * Shows the waiting panel on top while the login panel stays visible beneath it and the
     * settings panel is hidden; setAuthResult later hides the waiting panel and chooses the final
     * panel.
     */
    public void setAuthInProgress() {
        // переходим в режим ожидания операции
        layoutWaiting.setVisibility(View.VISIBLE);
        layoutLogin.setVisibility(View.VISIBLE);
        layoutSettings.setVisibility(View.INVISIBLE);
    }
}
