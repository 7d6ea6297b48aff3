/*
 * Translates between numeric unit codes and the localized strings stored as Android string
 * resources, in both directions. The public static fields hold the same numbers that the two
 * methods write as literals, so a code changed in one place must be changed in the other by hand.
 * The 1 to 9 group pairs with the language resources, the 111 to 116 group with the modes that
 * UnitProtocol.setMove reads, and the 2220s and 2230s with its effects. Each lookup reads the
 * resources afresh from the given Context, so results follow the device's current locale.
 */
package com.zenvevia.fashow.protocols;

import android.content.Context;
import android.content.res.Resources;

import com.zenvevia.fashow.R;

public class UnitCount {
    
    /**
     * Codes 1 through 9 pair with the R.string.language1 to language9 entries in both lookup
     * methods.
     */
    public static int language1 = 1;
    
    public static int language2 = 2;

    public static int language3 = 3;

    public static int language4 = 4;

    public static int language5 = 5;

    public static int language6 = 6;

    public static int language7 = 7;

    public static int language8 = 8;

    public static int language9 = 9;

    /**
     * Codes 111 through 116 are the mode values that UnitProtocol.setMove maps to the device byte.
     */
    public static int special_type111 = 111;

    public static int special_type112 = 112;

    public static int special_type113 = 113;

    public static int special_type114 = 114;

    public static int special_type115 = 115;

    public static int special_type116 = 116;

    /**
     * Codes 2220 to 2224, 2231 and 2232 are the effect values that UnitProtocol.setMove maps to
     * the device byte.
     */
    public static int special_type2220 = 2220;

    public static int special_type2221 = 2221;

    public static int special_type2222 = 2222;

    public static int special_type2223 = 2223;

    public static int special_type2224 = 2224;

    public static int special_type2231 = 2231;

    public static int special_type2232 = 2232;


    /**
     * Compares name against each resource string in turn and returns the code of the first one
     * that matches, so if two resources share the same text the earlier branch wins. For example,
     * a name equal to the text of R.string.special_type113 yields 113. A null or unmatched name
     * matches no branch and falls through to 0.
     */
    public static int getDaoIndex(Context context, String name) {
        // 0 is the not-found result; no code in this class uses it.
        int dao = 0;
        if (context.getResources().getString(R.string.language1).equals(name)) {
            dao = 1;
        } else if (context.getResources().getString(R.string.language2).equals(name)) {
            dao = 2;
        } else if (context.getResources().getString(R.string.language3).equals(name)) {
            dao = 3;
        } else if (context.getResources().getString(R.string.language4).equals(name)) {
            dao = 4;
        } else if (context.getResources().getString(R.string.language5).equals(name)) {
            dao = 5;
        } else if (context.getResources().getString(R.string.language6).equals(name)) {
            dao = 6;
        } else if (context.getResources().getString(R.string.language7).equals(name)) {
            dao = 7;
        } else if (context.getResources().getString(R.string.language8).equals(name)) {
            dao = 8;
        } else if (context.getResources().getString(R.string.language9).equals(name)) {
            dao = 9;
        } else if (context.getResources().getString(R.string.special_type111).equals(name)) {
            dao =   111;
        } else if (context.getResources().getString(R.string.special_type112).equals(name)) {
            dao =   112;
        } else if (context.getResources().getString(R.string.special_type113).equals(name)) {
            dao =   113;
        } else if (context.getResources().getString(R.string.special_type114).equals(name)) {
            dao =   114;
        } else if (context.getResources().getString(R.string.special_type115).equals(name)) {
            dao =   115;
        } else if (context.getResources().getString(R.string.special_type116).equals(name)) {
            dao =   116;
        } else if (context.getResources().getString(R.string.special_type2220).equals(name)) {
            dao =   2220;
        } else if (context.getResources().getString(R.string.special_type2221).equals(name)) {
            dao =   2221;
        } else if (context.getResources().getString(R.string.special_type2231).equals(name)) {
            dao =   2231;
        } else if (context.getResources().getString(R.string.special_type2232).equals(name)) {
            dao =   2232;
        } else if (context.getResources().getString(R.string.special_type2222).equals(name)) {
            dao =   2222;
        } else if (context.getResources().getString(R.string.special_type2223).equals(name)) {
            dao =   2223;
        } else if (context.getResources().getString(R.string.special_type2224).equals(name)) {
            dao =   2224;
        }
        return dao;
    }

    /**
     * Inverse of getDaoIndex, using the same resource for each code. For a name that getDaoIndex
     * found, getDaoString(context, getDaoIndex(context, name)) returns that name again. Any other
     * index, including the 0 that getDaoIndex returns on a miss, leaves the empty string.
     */
    public static String getDaoString(Context context, int index) {
        String dao = "";
        switch (index) {
            case 1:
                dao = context.getResources().getString(R.string.language1);
                break;
            case 2:
                dao = context.getResources().getString(R.string.language2);
                break;
            case 3:
                dao = context.getResources().getString(R.string.language3);
                break;
            case 4:
                dao = context.getResources().getString(R.string.language4);
                break;
            case 5:
                dao = context.getResources().getString(R.string.language5);
                break;
            case 6:
                dao = context.getResources().getString(R.string.language6);
                break;
            case 7:
                dao = context.getResources().getString(R.string.language7);
                break;
            case 8:
                dao = context.getResources().getString(R.string.language8);
                break;
            case 9:
                dao = context.getResources().getString(R.string.language9);
                break;
            case  111:
                dao =   context.getResources().getString(R.string.special_type111);
                break;
            case  112:
                dao =   context.getResources().getString(R.string.special_type112);
                break;
            case  113:
                dao =   context.getResources().getString(R.string.special_type113);
                break;
            case  114:
                dao =   context.getResources().getString(R.string.special_type114);
                break;
            case  115:
                dao =   context.getResources().getString(R.string.special_type115);
                break;
            case  116:
                dao =   context.getResources().getString(R.string.special_type116);
                break;
            case  2220:
                dao =  context.getResources().getString(R.string.special_type2220);
                break;
            case  2221:
                dao =  context.getResources().getString(R.string.special_type2221);
                break;
            case  2231:
                dao =  context.getResources().getString(R.string.special_type2231);
                break;
            case  2232:
                dao =  context.getResources().getString(R.string.special_type2232);
                break;
            case  2222:
                dao =  context.getResources().getString(R.string.special_type2222);
                break;
            case  2223:
                dao =  context.getResources().getString(R.string.special_type2223);
                break;
            case  2224:
                dao =  context.getResources().getString(R.string.special_type2224);
                break;
        }
        return dao;
    }
}
