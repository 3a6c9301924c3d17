/*
 * String codes that CaldaViaBoxAPI either returns directly or passes to a listener's onFailure.
 * Callers compare results against these constants as strings. The success code "0000", used
 * throughout CaldaViaBoxAPI, is not listed here.
 */
package com.caldavia.brasanor.api;

public class ErrorCode {

    /**
     * CaldaViaBoxAPI returns none of the A codes directly.
     */
    public static final String A001_USERID_ERROR = "A001";
    public static final String A002_ACTIVITY_CODE_ERROR = "A002";
    public static final String A003_SIMULATOR = "A003";

    /**
     * The M numbering has gaps, for example no M009 or M011, so a new code should use a number not
     * already taken rather than one counted from the list.
     */
    public static final String M001_INCORRECT_PARAMETER = "M001";
    public static final String M002_NO_PERSOFILE = "M002";
    public static final String M003_PERSOFILE_FAILURE = "M003";
    public static final String M004_CONNECTION_FAILURE = "M004";
    public static final String M005_INCORRECT_RETURNED_DATA = "M005";
    public static final String M006_DECRYPT_FAILURE = "M006";
    public static final String M007_DECRYPT_ESN_FAILURE = "M007";
    public static final String M008_DECRYPT_TXNDATA_FAILURE = "M008";
    public static final String M010_SAVE_PERSOFILE_FAILURE = "M010";
    public static final String M012_SAVE_DEVICEID_FAILURE = "M012";
    public static final String M013_QRCODE_FORMAT_ERROR = "M013";
    public static final String M019_UNKNOW_ERROR = "M019";
    public static final String M020_USERID_EMPTY = "M020";
    public static final String M021_ACTIVITY_CODE_EMPTY = "M021";
    public static final String M022_DEVICEID_EMPTY = "M022";
    public static final String M023_DEVICE_NAME_EMPTY = "M023";
    public static final String M024_TXN_EMPTY = "M024";
    public static final String M025_PUSH_EMPTY = "M025";
    public static final String M026_DEVICE_DATA_EMPTY = "M026";
    public static final String M027_DEVICE_OS_EMPTY = "M027";
    public static final String M028_OTP_EMPTY = "M028";
    public static final String M029_TIMESTAMP_EMPTY = "M029";
    public static final String M030_PERSODATA_EMPTY = "M030";
    public static final String M031_VER_EMPTY = "M031";
    /**
     * Sent when a caller's deviceId differs from the ID KtbApi holds, and by checkDevice when
     * neither the plain nor the hashed form matches.
     */
    public static final String M032_DEVICEID_NOTMATCH = "M032";

    /**
     * M033 to M035 come from the local checks in CaldaViaBoxAPI. They cover a null context at init,
     * a missing phone-state permission and use before initSDK succeeded.
     */
    public static final String M033_CONTEXT_IS_NULL = "M033";
    public static final String M034_READ_PHONE_STATE_PERMISSION_NOT_GRANTED = "M034";
    public static final String M035_PERSOFILE_DECRYPT_FACTOR_IS_MISSING = "M035";
    public static final String M036_DEVICE_FACTOR_MISSING_NEED_TO_REBIND = "M036";


}
