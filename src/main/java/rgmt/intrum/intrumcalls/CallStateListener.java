package rgmt.intrum.intrumcalls;

import android.telephony.PhoneStateListener;

/**
 * Phone state listener of IncomingCallReciever; the call states come to it by broadcast.
 */
public class CallStateListener extends PhoneStateListener {
}
