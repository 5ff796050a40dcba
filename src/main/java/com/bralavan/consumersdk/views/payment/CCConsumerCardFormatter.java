/*
 * Holds four optional card-display settings for the payment screens: the mask character, mask
 * format, expiration-date separator and mask spacing. The Parcelable support lets a caller pass it
 * inside an Intent; PaymentAccountsActivity reads it back from the extra and hands it to
 * PaymentManager. writeToParcel and the private parcel constructor handle the fields in the same
 * fixed order, so both must change together. The public no-argument constructor assigns nothing,
 * so each setting stays null until its setter is called.
 */
package com.bralavan.consumersdk.views.payment;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.enums.CCConsumerCardMaskSpacing;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;

public final class CCConsumerCardFormatter implements Parcelable {

    /**
     * The Android Parcelable mechanism finds instances through this static CREATOR; it rebuilds
     * each one through the private Parcel constructor.
     */
    public static final Creator<CCConsumerCardFormatter> CREATOR = new Creator<CCConsumerCardFormatter>() {

        @Override
        public CCConsumerCardFormatter createFromParcel(Parcel source) {
            return new CCConsumerCardFormatter(source);
        }

        @Override
        public CCConsumerCardFormatter[] newArray(int size) {
            return new CCConsumerCardFormatter[size];
        }
    };

    private Character mMaskCharacter;

    private CCConsumerMaskFormat mCCConsumerMaskFormat;

    private CCConsumerExpirationDateSeparator mCCConsumerExpirationDateSeparator;

    private CCConsumerCardMaskSpacing mCCConsumerCardMaskSpacing;

    public CCConsumerCardFormatter() {

    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Swapping any two on either
     * side would cast a value to the wrong type and throw ClassCastException. A field written as
     * null comes back as null.
     */
    private CCConsumerCardFormatter(Parcel parcel) {
        mMaskCharacter = (Character) parcel.readValue(Character.class.getClassLoader());
        mCCConsumerMaskFormat = (CCConsumerMaskFormat) parcel.readValue(CCConsumerMaskFormat.class.getClassLoader());
        mCCConsumerExpirationDateSeparator = (CCConsumerExpirationDateSeparator) parcel.readValue(CCConsumerExpirationDateSeparator.class.getClassLoader());
        mCCConsumerCardMaskSpacing = (CCConsumerCardMaskSpacing) parcel.readValue(CCConsumerCardMaskSpacing.class.getClassLoader());
    }

    public CCConsumerCardMaskSpacing getCCConsumerCardMaskSpacing() {
        return mCCConsumerCardMaskSpacing;
    }

    public void setCCConsumerCardMaskSpacing(CCConsumerCardMaskSpacing ccConsumerCardMaskSpacing) {
        mCCConsumerCardMaskSpacing = ccConsumerCardMaskSpacing;
    }

    @Nullable
    public Character getMaskCharacter() {
        return mMaskCharacter;
    }

    public void setMaskCharacter(@Nullable Character maskCharacter) {
        this.mMaskCharacter = maskCharacter;
    }

    @Nullable
    public CCConsumerMaskFormat getCCConsumerMaskFormat() {
        return mCCConsumerMaskFormat;
    }

    public void setCCConsumerMaskFormat(@Nullable CCConsumerMaskFormat ccConsumerMaskFormat) {
        this.mCCConsumerMaskFormat = ccConsumerMaskFormat;
    }

    @Nullable
    public CCConsumerExpirationDateSeparator getCCConsumerExpirationDateSeparator() {
        return mCCConsumerExpirationDateSeparator;
    }

    public void setCCConsumerExpirationDateSeparator(@Nullable CCConsumerExpirationDateSeparator ccConsumerExpirationDateSeparator) {
        this.mCCConsumerExpirationDateSeparator = ccConsumerExpirationDateSeparator;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue tags each value with its type and also accepts null, so unset settings survive
     * the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mMaskCharacter);
        dest.writeValue(mCCConsumerMaskFormat);
        dest.writeValue(mCCConsumerExpirationDateSeparator);
        dest.writeValue(mCCConsumerCardMaskSpacing);
    }

}
