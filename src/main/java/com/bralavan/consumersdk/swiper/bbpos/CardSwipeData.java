/*
 * Mutable holder for one magnetic-stripe read: masked card number, cardholder name, expiry year
 * and month, both raw tracks, the key serial number and the reader's serial number. Setters fill
 * it field by field, and the CardData getters return the stored values with no validation or
 * formatting. The device serial number has a setter but no getter here, so it shows up only
 * through toString.
 */
package com.bralavan.consumersdk.swiper.bbpos;

import com.bralavan.consumersdk.swiper.reader.device.CardData;

public class CardSwipeData implements CardData {

    private String maskedPan;

    private String cardholderName;

    private String expirationYear;

    private String expirationMonth;

    private String track1;

    private String track2;
    //Key Serial Number
    private String ksn;
    //Device Serial Number
    private String deviceSerialNumber;

    @Override
    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    @Override
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    @Override
    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    @Override
    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    @Override
    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    @Override
    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    @Override
    public String toString() {
        // Prints every field, including both tracks and the device serial number, under labels
        // with an m prefix that the field names lack; unset fields print as null.
        return "CardSwipeData{" +
                "mMaskedPan='" + maskedPan + '\'' +
                ", mCardholderName='" + cardholderName + '\'' +
                ", mExpirationYear='" + expirationYear + '\'' +
                ", mExpirationMonth='" + expirationMonth + '\'' +
                ", mTrack1='" + track1 + '\'' +
                ", mTrack2='" + track2 + '\'' +
                ", mKsn='" + ksn + '\'' +
                ", mDeviceSerialNumber='" + deviceSerialNumber + '\'' +
                '}';
    }

}
