package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * The Code 39 and Code 128 (set B) symbol tables for the printer's barcode command. A pattern
 * is a module string: "1" a black module, "0" a white one.
 */
public final class BarcodeTables {
    /** Code 39 character to its index in code39Patterns. */
    public static final Hashtable<Character, Integer> code39Index = new Hashtable<Character, Integer>();

    /** Code 39 patterns: narrow bar "1", wide bar "11", narrow space "0", wide space "00". */
    public static final String[] code39Patterns;

    /** Code 128 set B character to its value (the character's code minus 32). */
    public static final Hashtable<Character, Integer> code128Index = new Hashtable<Character, Integer>();

    /** Code 128 patterns of 11 modules for the values 0 to 102. */
    public static final String[] code128Patterns;

    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    /** Bar, space, bar, ... of each Code 39 character; 1 is wide. */
    private static final String[] CODE39_WIDE = {
            "000110100", "100100001", "001100001", "101100000", "000110001", "100110000", "001110000",
            "000100101", "100100100", "001100100", "100001001", "001001001", "101001000", "000011001",
            "100011000", "001011000", "000001101", "100001100", "001001100", "000011100", "100000011",
            "001000011", "101000010", "000010011", "100010010", "001010010", "000000111", "100000110",
            "001000110", "000010110", "110000001", "011000001", "111000000", "010010001", "110010000",
            "011010000", "010000101", "110000100", "011000100", "010101000", "010100010", "010001010",
            "000101010"};

    /** Bar, space, bar, ... widths in modules of each Code 128 value. */
    private static final String CODE128_WIDTHS = "212222 222122 222221 121223 121322 131222 122213 122312 "
            + "132212 221213 221312 231212 112232 122132 122231 113222 123122 123221 223211 221132 221231 "
            + "213212 223112 312131 311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 "
            + "131123 131321 112313 132113 132311 211313 231113 231311 112133 112331 132131 113123 113321 "
            + "133121 313121 211331 231131 213113 213311 213131 311123 311321 331121 312113 312311 332111 "
            + "314111 221411 431111 111224 111422 121124 121421 141122 141221 112214 112412 122114 122411 "
            + "142112 142211 241211 221114 413111 241112 134111 111242 121142 121241 114212 124112 124211 "
            + "411212 421112 421211 212141 214121 412121 111143 111341 131141 114113 114311 411113 411311 "
            + "113141 114131 311141 411131";

    static {
        code39Patterns = new String[CODE39_CHARS.length()];
        for (int i = 0; i < CODE39_CHARS.length(); i++) {
            code39Index.put(CODE39_CHARS.charAt(i), i);
            StringBuilder pattern = new StringBuilder();
            for (int j = 0; j < 9; j++) {
                String module = j % 2 == 0 ? "1" : "0";
                pattern.append(module);
                if (CODE39_WIDE[i].charAt(j) == '1') {
                    pattern.append(module);
                }
            }
            code39Patterns[i] = pattern.toString();
        }
        String[] widths = CODE128_WIDTHS.split(" ");
        code128Patterns = new String[widths.length];
        for (int i = 0; i < widths.length; i++) {
            StringBuilder pattern = new StringBuilder();
            for (int j = 0; j < widths[i].length(); j++) {
                for (int k = 0; k < widths[i].charAt(j) - '0'; k++) {
                    pattern.append(j % 2 == 0 ? '1' : '0');
                }
            }
            code128Patterns[i] = pattern.toString();
        }
        for (char c = ' '; c <= 127; c++) {
            code128Index.put(c, c - ' ');
        }
    }

    private BarcodeTables() {
    }
}
