/*
 * Builds the rows of a country spinner from a fixed table of calling codes, and reads the code
 * back out of a chosen row. getCountryCodes splits the table into pairs, names each country in the
 * device's language and sorts the rows by that name. getFormattercountryCode takes a row in that
 * "( +code ) name" format and returns the text between its brackets.
 */
package com.zalrebex.teamchatsdk.utility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Country calling codes for the phone sign-up and phone number screens.
 */
public class PhoneVerficationUtil {

    /**
     * "calling code:ISO country" pairs (ITU-T E.164 assignments).
     */
    private static final String CALLING_CODES =
            "1:US 1:CA 1:BS 1:BB 1:DO 1:JM 1:PR 1:TT 7:RU 7:KZ 20:EG 27:ZA 30:GR 31:NL 32:BE 33:FR 34:ES 36:HU 39:IT "
            + "40:RO 41:CH 43:AT 44:GB 45:DK 46:SE 47:NO 48:PL 49:DE 51:PE 52:MX 53:CU 54:AR 55:BR 56:CL 57:CO 58:VE "
            + "60:MY 61:AU 62:ID 63:PH 64:NZ 65:SG 66:TH 81:JP 82:KR 84:VN 86:CN 90:TR 91:IN 92:PK 93:AF 94:LK 95:MM "
            + "98:IR 211:SS 212:MA 213:DZ 216:TN 218:LY 220:GM 221:SN 222:MR 223:ML 224:GN 225:CI 226:BF 227:NE 228:TG "
            + "229:BJ 230:MU 231:LR 232:SL 233:GH 234:NG 235:TD 236:CF 237:CM 238:CV 239:ST 240:GQ 241:GA 242:CG 243:CD "
            + "244:AO 245:GW 248:SC 249:SD 250:RW 251:ET 252:SO 253:DJ 254:KE 255:TZ 256:UG 257:BI 258:MZ 260:ZM 261:MG "
            + "263:ZW 264:NA 265:MW 266:LS 267:BW 268:SZ 269:KM 291:ER 297:AW 298:FO 299:GL 350:GI 351:PT 352:LU 353:IE "
            + "354:IS 355:AL 356:MT 357:CY 358:FI 359:BG 370:LT 371:LV 372:EE 373:MD 374:AM 375:BY 376:AD 377:MC 378:SM "
            + "380:UA 381:RS 382:ME 385:HR 386:SI 387:BA 389:MK 420:CZ 421:SK 423:LI 501:BZ 502:GT 503:SV 504:HN 505:NI "
            + "506:CR 507:PA 509:HT 591:BO 592:GY 593:EC 595:PY 597:SR 598:UY 670:TL 673:BN 675:PG 676:TO 677:SB 678:VU "
            + "679:FJ 685:WS 852:HK 853:MO 855:KH 856:LA 880:BD 886:TW 960:MV 961:LB 962:JO 963:SY 964:IQ 965:KW 966:SA "
            + "967:YE 968:OM 970:PS 971:AE 972:IL 973:BH 974:QA 975:BT 976:MN 977:NP 992:TJ 993:TM 994:AZ 995:GE 996:KG "
            + "998:UZ";

    /**
     * @return one spinner row per country, "( +&lt;code&gt; ) &lt;country name&gt;", sorted by
     * country name in the device's language
     */
    public static String[] getCountryCodes(Context context) {
        ArrayList<String> rows = new ArrayList<String>();
        // Pairs are split on single spaces and each must hold one colon; an empty piece, such as
        // one left by a double space, has no second part, and the indexing below throws.
        for (String pair : CALLING_CODES.split(" ")) {
            String[] codeAndCountry = pair.split(":");
            // A locale with an empty language and only the ISO region gives the country's name in
            // the default language, e.g. "91:IN" becomes "( +91 ) India" on an English device. A
            // code shared by several countries, such as 1, gives one row per country.
            rows.add("( +" + codeAndCountry[0] + " ) " + new Locale("", codeAndCountry[1]).getDisplayCountry());
        }
        Collections.sort(rows, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return countryName(first).compareToIgnoreCase(countryName(second));
            }

            private String countryName(String row) {
                // The name starts two characters past the first ')', skipping the bracket and the
                // space, so "( +1 ) Canada" sorts as "Canada"; comparing whole rows would order
                // them by code instead.
                return row.substring(row.indexOf(')') + 2);
            }
        });
        return rows.toArray(new String[rows.size()]);
    }

    /**
     * @return the calling code of a getCountryCodes row, e.g. "+91" for "( +91 ) India"; the
     * trimmed row itself when it has no brackets
     */
    public static String getFormattercountryCode(String row) {
        if (row == null) {
            return "";
        }
        int open = row.indexOf('(');
        // The search for ')' starts after the '(' so that a ')' in front of it is not taken.
        int close = row.indexOf(')', open + 1);
        if (open < 0 || close < 0) {
            return row.trim();
        }
        // Trimming drops the spaces inside the brackets: "( +91 ) India" gives "+91".
        return row.substring(open + 1, close).trim();
    }
}
