/*
 * Holds a saved card as nullable fields that move between components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. equals and hashCode look at the token alone, so
 * accounts that differ in every other field still match in sets and maps. getLast4 also takes its
 * value from the token.
 */
package com.bralavan.consumersdk.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * A tokenized card saved for a customer. It travels in Intents and saved state as a Parcelable;
 * two accounts are the same account when their tokens are equal.
 */
public class CCConsumerAccount extends CCConsumerObject implements Parcelable {

    /**
     * Android rebuilds parcelled objects through a public static field named CREATOR; without it
     * an account could not be read back out of an Intent or saved state.
     */
    public static final Creator<CCConsumerAccount> CREATOR = new Creator<CCConsumerAccount>() {
        @Override
        public CCConsumerAccount createFromParcel(Parcel in) {
            return new CCConsumerAccount(in);
        }

        @Override
        public CCConsumerAccount[] newArray(int size) {
            return new CCConsumerAccount[size];
        }
    };

    private String mToken;
    /**
     * Only a new account starts as ISSUER_OTHER; the Parcel constructor overwrites this with
     * whatever was written, so a null type that was written reads back as null, not as this
     * default.
     */
    private CCConsumerCardIssuer mAccountType = CCConsumerCardIssuer.ISSUER_OTHER;
    private String mExpirationDate;
    private String mPostalCode;
    private String mName;
    private String mEmail;
    private String mPhone;
    private String mAddress;
    private String mCity;
    private String mRegion;
    private boolean mDefaultAccount;

    public CCConsumerAccount() {
        super();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CCConsumerAccount(Parcel in) {
        // This order must match writeToParcel field for field: a field added to one side and not
        // the other shifts every later read onto the wrong value.
        mToken = in.readString();
        mAccountType = (CCConsumerCardIssuer) in.readSerializable();
        mExpirationDate = in.readString();
        mPostalCode = in.readString();
        mName = in.readString();
        mEmail = in.readString();
        mPhone = in.readString();
        mAddress = in.readString();
        mCity = in.readString();
        mRegion = in.readString();
        // Any non-zero int reads as true; writeToParcel writes only 1 or 0.
        mDefaultAccount = in.readInt() != 0;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * The last four characters of the token, which end in the card's last four digits.
     */
    public String getLast4() {
        // A null token gives null, and a token of four characters or fewer comes back whole, e.g.
        // "123" gives "123"; "4111222233331234" gives "1234".
        if (mToken == null || mToken.length() <= 4) {
            return mToken;
        }
        return mToken.substring(mToken.length() - 4);
    }

    public CCConsumerCardIssuer getAccountType() {
        return mAccountType;
    }

    public void setAccountType(CCConsumerCardIssuer accountType) {
        mAccountType = accountType;
    }

    /**
     * The expiry without separator, e.g. "122030".
     */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public boolean isDefaultAccount() {
        return mDefaultAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        mDefaultAccount = defaultAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CCConsumerAccount)) {
            return false;
        }
        final String otherToken = ((CCConsumerAccount) o).mToken;
        // Comparison that handles null: two accounts without tokens count as equal, and a
        // tokenless account never equals one that has a token.
        return mToken != null ? mToken.equals(otherToken) : otherToken == null;
    }

    @Override
    public int hashCode() {
        // A null token hashes to 0, which keeps hashCode consistent with equals for tokenless
        // accounts.
        return mToken != null ? mToken.hashCode() : 0;
    }

    @Override
    public String toString() {
        return SdkLogger.describeObjects(this);
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
        dest.writeSerializable(mAccountType);
        dest.writeString(mExpirationDate);
        dest.writeString(mPostalCode);
        dest.writeString(mName);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mAddress);
        dest.writeString(mCity);
        dest.writeString(mRegion);
        // The boolean is sent as 1 or 0, which the constructor turns back into a boolean with !=
        // 0.
        dest.writeInt(mDefaultAccount ? 1 : 0);
    }
}
