package com.caldavia.Database;

/**
 * Failure codes of TeeSecureStore, laid out like those of loadAndDecrypt: two characters for the
 * stage, one for the field, one for the step. The stage is the tens of n (01 software encrypt,
 * 02 software decrypt, 03 Keystore encrypt, 04 Keystore decrypt), the step its units. The field
 * characters are those of loadAndDecrypt: m_serial 5, m_abi 6, m_brand 7, m_android_id 8,
 * m_model 9, m_uuid A, m_random B, any other 0. For example m_uuid with n = 24 gives "03A4".
 */
class CodeLookup {

    static TeeResult lookupCode(String field, int n) {
        char fieldChar;
        switch (field == null ? "" : field) {
            case "m_serial":
                fieldChar = '5';
                break;
            case "m_abi":
                fieldChar = '6';
                break;
            case "m_brand":
                fieldChar = '7';
                break;
            case "m_android_id":
                fieldChar = '8';
                break;
            case "m_model":
                fieldChar = '9';
                break;
            case "m_uuid":
                fieldChar = 'A';
                break;
            case "m_random":
                fieldChar = 'B';
                break;
            default:
                fieldChar = '0';
                break;
        }
        TeeResult result = new TeeResult();
        result.code = String.format("%02d", n / 10 + 1) + fieldChar + (n % 10);
        return result;
    }
}
