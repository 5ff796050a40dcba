/*
 * Stand-in for Google Play services' wallet (com.google.android.gms.wallet), which no registry
 * here serves: what the user is about to pay for.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds a cart's total price, currency code and line items; the Builder writes straight into the
 * Cart that build returns, and a Parcel carries the three fields in that order.
 */
public final class Cart implements Parcelable {

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel in) {
            Cart cart = new Cart();
            cart.mTotalPrice = in.readString();
            cart.mCurrencyCode = in.readString();
            cart.mLineItems = in.createTypedArrayList(LineItem.CREATOR);
            return cart;
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    private String mTotalPrice;
    private String mCurrencyCode;
    private ArrayList<LineItem> mLineItems = new ArrayList<>();

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public int getVersionCode() {
        return 1;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public ArrayList<LineItem> getLineItems() {
        return mLineItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTotalPrice);
        dest.writeString(mCurrencyCode);
        dest.writeTypedList(mLineItems);
    }

    public final class Builder {

        public Builder setTotalPrice(String totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder addLineItem(LineItem lineItem) {
            mLineItems.add(lineItem);
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
