/*
 * Serializes captured swipe data into one command string that starts with "gwz;" and continues
 * with key='value'; pairs for a fixed type tag, both tracks, the KSN, and the first 14 characters
 * of the KSN. Fields with empty values are dropped.
 */
package com.bralavan.consumersdk.swiper.format;

import android.text.TextUtils;

import com.bralavan.consumersdk.swiper.reader.device.CardData;

public class SwiperCommandFormatter {

  public static String formatSwipeData(CardData data) {
    StringBuilder dataValues = new StringBuilder("gwz;");

    dataValues.append(formatField("type", "bbpos-cpm2"));

    dataValues.append(formatField("t1", data.getTrack1()));
    dataValues.append(formatField("t2", data.getTrack2()));

    // Requires a non-null KSN of at least 14 characters, because the hsn substring below throws on
    // anything shorter.
    dataValues.append(formatField("ksn", data.getKsn()));
    // hsn is the first 14 characters of the KSN.
    dataValues.append
        (formatField("hsn", data.getKsn().substring(0, 14)));

    return dataValues.toString();
  }

    private static String formatField(String key, String value) {
        // Produces key='value'; or an empty string when there is no value.
        if (!TextUtils.isEmpty(value)) {
            StringBuilder field = new StringBuilder();
            field.append(key);
            field.append("='");
            field.append(value);
            field.append("';");
            return field.toString();
        }
        return "";
    }
}
