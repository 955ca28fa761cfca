/*
 * Checks at run time that the app's first signing certificate, as a hex character string, equals
 * one of two stored values. It logs on a match and throws an unchecked exception otherwise. The
 * class has only static members and a private constructor, so callers invoke verifyIntegrity
 * directly with any Context of the app.
 */
package com.google.android.play.core.splitinstall.testing.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import unnamed._u6e8u6e6u6e4;

/**
 * Integrity Check
 */
public class SignatureCheck {

    /**
     * Reads the package's signatures with GET_SIGNATURES and compares only the first entry. On a
     * mismatch it throws SignatureException, a RuntimeException, which reaches the caller without
     * any throws clause.
     */
    public static void verifyIntegrity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only index 0 is checked; any further entries in the array are ignored.
            Signature signature = packageInfo.signatures[0];
            // toCharsString gives the encoded certificate as lowercase hex, the same form as the
            // stored constants.
            String signatureChars = signature.toCharsString();
            // equals is called on the non-null constants, so the device value is the argument and
            // the comparison is exact, character by character.
            if (expectedSignature.equals(signatureChars) || expectedTestSignature.equals(signatureChars)) {
                Log.i(TAG, _u6e8u6e6u6e4._۟ۦۥ(99));
            } else {
                throw new SignatureException(_u6e8u6e6u6e4._۟ۦۥ(98));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private static final String TAG = "SignatureCheck";
    /**
     * Full hex string of the expected encoded certificate; it is compared whole, not by prefix.
     */
    private static String expectedSignature = "30820247308201b0a00302010202045112eed6300d06092a864886f70d01010505003067310b30090603550406130241553111300f06035504081308566963746f72696131123010060355040713094d656c626f75726e6531193017060355040a131054686520566f78656c204167656e7473311630140603550403130d4d61747468657720436c61726b3020170d3133303230373030303132365a180f32303633303132363030303132365a3067310b30090603550406130241553111300f06035504081308566963746f72696131123010060355040713094d656c626f75726e6531193017060355040a131054686520566f78656c204167656e7473311630140603550403130d4d61747468657720436c61726b30819f300d06092a864886f70d010101050003818d0030818902818100a11494640e6e1fa2da71fddc93361da1f8573ea31e89c12ac0330a2e1956095da52b6fd519e2580e8dcc6353f6051ffb71705b6e7d7504ff23bc7d05f365d57b9a96d8de99c0836c260d579c3b06a60b7711a2ee6fa859ca7c01a4934ee0548fb7bbfbaada10c8d726a0757b0c499d26eacee588602f24d35e31e0973bf6230f0203010001300d06092a864886f70d0101050500038181008e62860e1c851515d95351cc47c7b1ff265da174235fd88bf532a4f8816e7efac1f31126fef6e1843d9e70974a2c9d451c208763629b0bdf8052369886d820a7c97f5f1fd197a6a53d7f3b4c5a5e6ccac849d331fb6de00ceeb2b4481c47a270f2606f2ebde52ca50637212a1defc5f4fce1b977da555a04047eea62527cdd07";
    /**
     * Second accepted value; a match with either constant passes the check.
     */
    private static String expectedTestSignature = "30820247308201b0a00302010202045112eed6300d06092a864886f70d01010505003067310b30090603550406130241553111300f06035504081308566963746f72696131123010060355040713094d656c626f75726e6531193017060355040a131054686520566f78656c204167656e7473311630140603550403130d4d61747468657720436c61726b3020170d3133303230373030303132365a180f32303633303132363030303132365a3067310b30090603550406130241553111300f06035504081308566963746f72696131123010060355040713094d656c626f75726e6531193017060355040a131054686520566f78656c204167656e7473311630140603550403130d4d61747468657720436c61726b30819f300d06092a864886f70d010101050003818d0030818902818100a11494640e6e1fa2da71fddc93361da1f8573ea31e89c12ac0330a2e1956095da52b6fd519e2580e8dcc6353f6051ffb71705b6e7d7504ff23bc7d05f365d57b9a96d8de99c0836c260d579c3b06a60b7711a2ee6fa859ca7c01a4934ee0548fb7bbfbaada10c8d726a0757b0c499d26eacee588602f24d35e31e0973bf6230f0203010001300d06092a864886f70d0101050500038181008e62860e1c851515d95351cc47c7b1ff265da174235fd88bf532a4f8816e7efac1f31126fef6e1843d9e70974a2c9d451c208763629b0bdf8052369886d820a7c97f5f1fd197a6a53d7f3b4c5a5e6ccac849d331fb6de00ceeb2b4481c47a270f2606f2ebde52ca50637212a1defc5f4fce1b977da555a04047eea62527cdd07";

    /**
     * Private so the class is never instantiated; all use goes through the static method.
     */
    private SignatureCheck() {
    }

    /**
     * Unchecked, so verifyIntegrity needs no throws clause. A caller that does not catch it lets
     * it propagate up the stack.
     */
    private static class SignatureException extends RuntimeException {
        public SignatureException(String message) {
            super(message);
        }
    }

}
