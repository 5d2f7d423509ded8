/*
 * Shared formatting values: a FIXED_AMOUNT type string and two English-locale formats printing
 * day/month/year and 12-hour time with an AM/PM marker, joined by a literal "at" or "<=".
 */
package com.garnelor.breakdownservicedriverapp.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatConstants {

    public static String fixedAmountType = "FIXED_AMOUNT";

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy 'at' h:mm aa", Locale.ENGLISH);
    public static final SimpleDateFormat dateRangeFormat = new SimpleDateFormat("dd/MM/yyyy '<=' h:mm aa", Locale.ENGLISH);

}
