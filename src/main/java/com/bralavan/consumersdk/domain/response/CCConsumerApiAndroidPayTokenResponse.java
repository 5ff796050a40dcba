/*
 * Carries the token returned for a payment request, together with transaction, amount and currency
 * details, and lets the whole object move between Android components as a Parcel. Gson fills it
 * from JSON, where the key data becomes the token and error becomes the consumer error.
 * writeToParcel and the Parcel constructor read and write the same seven fields in the same order,
 * and that is the rule a change here must keep.
 */
package com.bralavan.consumersdk.domain.response;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.androidpay.models.CCCurrency;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class CCConsumerApiAndroidPayTokenResponse extends CCConsumerApiResponse implements Parcelable {

    /**
     * Android calls this to rebuild instances from a Parcel, which it hands to the protected
     * Parcel constructor, and to allocate typed arrays of the requested size.
     */
    public static final Creator<CCConsumerApiAndroidPayTokenResponse> CREATOR = new Creator<CCConsumerApiAndroidPayTokenResponse>() {
        @Override
        public CCConsumerApiAndroidPayTokenResponse createFromParcel(Parcel in) {
            return new CCConsumerApiAndroidPayTokenResponse(in);
        }

        @Override
        public CCConsumerApiAndroidPayTokenResponse[] newArray(int size) {
            return new CCConsumerApiAndroidPayTokenResponse[size];
        }
    };
    /**
     * Fields without a SerializedName annotation are matched by Gson under their own field names,
     * such as mEmail, rather than a shorter key.
     */
    private CCCurrency mCCCurrency;
    private String mGoogleTransactionId;
    private String mMerchantTransactionId;
    private String mEmail;
    private String[] mPaymentDescriptions;
    private String mTotal;
    @SerializedName("data")
    private String mToken;
    @SerializedName("error")
    private CCConsumerError mCCConsumerError;

    public CCConsumerApiAndroidPayTokenResponse() {
        super();
    }

    protected CCConsumerApiAndroidPayTokenResponse(Parcel in) {
        // mCCConsumerError is never parceled, so it comes back null after a round trip.
        mGoogleTransactionId = in.readString();
        mTotal = in.readString();
        mToken = in.readString();
        // readValue needs the CCCurrency class loader to recreate the object that writeValue
        // stored along with its type.
        mCCCurrency = (CCCurrency) in.readValue(CCCurrency.class.getClassLoader());
        // A null array written by writeStringArray comes back as null here rather than as an empty
        // array.
        mPaymentDescriptions = in.createStringArray();
        mEmail = in.readString();
        mMerchantTransactionId = in.readString();
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Lists every field, including the token and the error, as quoted key-value pairs;
     * Arrays.toString prints the array contents, or null when there is no array.
     */
    @Override
    public String toString() {
        return "CCConsumerApiAndroidPayTokenResponse : {\n" +
                " mCCCurrency : \"" + mCCCurrency + "\",\n" +
                " mGoogleTransactionId : \"" + mGoogleTransactionId + "\",\n" +
                " mMerchantTransactionId : \"" + mMerchantTransactionId + "\",\n" +
                " mPaymentDescriptions : \"" + Arrays.toString(mPaymentDescriptions) + "\",\n" +
                " mEmail : \"" + mEmail + "\",\n" +
                " mTotal : \"" + mTotal + "\",\n" +
                " mToken : \"" + mToken + "\",\n" +
                " mCCConsumerError : \"" + mCCConsumerError + "\"\n" +
                "} ";
    }

    public String[] getPaymentDescriptions() {
        return mPaymentDescriptions;
    }

    public void setPaymentDescriptions(String[] paymentDescriptions) {
        mPaymentDescriptions = paymentDescriptions;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public void setMerchantTransactionId(String merchantTransactionId) {
        mMerchantTransactionId = merchantTransactionId;
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public void setGoogleTransactionId(String googleTransactionId) {
        mGoogleTransactionId = googleTransactionId;
    }

    public CCCurrency getCCCurrency() {
        return mCCCurrency;
    }

    public void setCCCurrency(CCCurrency CCCurrency) {
        mCCCurrency = CCCurrency;
    }

    public String getTotal() {
        return mTotal;
    }

    public void setTotal(String total) {
        mTotal = total;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    @Nullable
    public CCConsumerError getCCConsumerError() {
        return mCCConsumerError;
    }

    @Override
    public void setCCConsumerError(@Nullable CCConsumerError CCConsumerError) {
        mCCConsumerError = CCConsumerError;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is googleTransactionId, total, token, currency, descriptions, email,
     * merchantTransactionId, and it must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGoogleTransactionId);
        dest.writeString(mTotal);
        dest.writeString(mToken);
        // Swapping any two of these writes, or adding one without the matching read, shifts every
        // later field on the read side.
        dest.writeValue(mCCCurrency);
        dest.writeStringArray(mPaymentDescriptions);
        dest.writeString(mEmail);
        dest.writeString(mMerchantTransactionId);
    }
}
