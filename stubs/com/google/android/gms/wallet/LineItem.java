/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: one line of a cart.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class LineItem implements Parcelable {

    public static final Creator<LineItem> CREATOR = new Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel in) {
            LineItem item = new LineItem();
            item.mDescription = in.readString();
            item.mUnitPrice = in.readString();
            item.mTotalPrice = in.readString();
            item.mCurrencyCode = in.readString();
            item.mRole = in.readInt();
            return item;
        }

        @Override
        public LineItem[] newArray(int size) {
            return new LineItem[size];
        }
    };

    private String mDescription;
    private String mUnitPrice;
    private String mTotalPrice;
    private String mCurrencyCode;
    private int mRole;

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public int getVersionCode() {
        return 1;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getUnitPrice() {
        return mUnitPrice;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public int getRole() {
        return mRole;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The five fields are written bare, in the order CREATOR reads them. Play services' LineItem
     * writes a SafeParcelable layout with a header and field ids, so a parcel written by one class
     * can't be read by the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescription);
        dest.writeString(mUnitPrice);
        dest.writeString(mTotalPrice);
        dest.writeString(mCurrencyCode);
        dest.writeInt(mRole);
    }

    public final class Builder {

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            mUnitPrice = unitPrice;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setRole(int role) {
            mRole = role;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
