package rgmt.intrum.intrumcalls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks whether to call the number from the "to" extra when "type" is "askCall"; other types do
 * nothing.
 */
public class ServiceDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("type")) {
            final Context context = this;
            String action = intent.getStringExtra("type");
            switch(action) {
                case "askCall": {
                    if(intent.hasExtra("to")){
                        final String to = intent.getStringExtra("to");
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Совершить вызов?");
                        alertDialog.setMessage("Позвонить на номер " + to + "?");

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // ACTION_CALL needs the CALL_PHONE permission; without it, or
                                // with no dialer, the user is told the call failed and the dialog
                                // still closes.
                                try {
                                    //отправляем на звонок
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    // "to" goes into the tel: URI as given, with no normalization.
                                    callIntent.setData(Uri.parse("tel:" + to));
                                    context.startActivity(callIntent);
                                } catch (Exception e) {
                                    Toast.makeText(context, "Не удалось позвонить на номер " + to, Toast.LENGTH_LONG).show();
                                }
                                dlg.dismiss();
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel also fires any cancel listener, but none is set here.
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
