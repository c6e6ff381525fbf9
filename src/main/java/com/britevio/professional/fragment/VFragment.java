/*
 * Names each screen that sidebar selection and fragment switching can show.
 */
package com.britevio.professional.fragment;

public enum VFragment{
    SIGN_UP,
    ACTIVATION_CODE,
    PAYMENT_INFROMATION,
    DASHBOARD,
    PROFILE,
    LOGIN,
    PAYMENT,
    CALL_HISTORY,
    REFER,
    CHANGE_PASSWORD
}
