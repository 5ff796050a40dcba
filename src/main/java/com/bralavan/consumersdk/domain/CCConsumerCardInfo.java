package com.bralavan.consumersdk.domain;

import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.bralavan.consumersdk.enums.CCConsumerMaskFormat;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.utils.ExpirationDateFormatter;

/**
 * The card a user typed or swiped, before it is tokenized. The expiry is kept as displayed, with
 * its separator.
 */
public class CCConsumerCardInfo extends CCConsumerObject {

    /**
     * Read by CCConsumerApiImpl through reflection under this name.
     */
    private String mCardNumber;
    private CCConsumerCardIssuer mAccountType = CCConsumerCardIssuer.ISSUER_NONE;
    private String mExpirationDate;
    private CCConsumerExpirationDateSeparator mExpirationDateSeparator;
    private String mCvv;
    private String mPostalCode;

    /**
     * Also sets the account type to the issuer the number belongs to.
     */
    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        mAccountType = CCConsumerCardUtils.getIssuerFromCardNumber(cardNumber);
    }

    public CCConsumerCardIssuer getAccountType() {
        return mAccountType;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
    }

    public void setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator separator) {
        mExpirationDateSeparator = separator;
    }

    /**
     * The expiry without its separator, e.g. "12/2030" gives "122030"; null when no expiry or
     * separator was set.
     */
    public String getExpirationDateWithoutSeparator() {
        return ExpirationDateFormatter.removeSeparator(mExpirationDate, mExpirationDateSeparator);
    }

    public void setCvv(String cvv) {
        mCvv = cvv;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    /**
     * The card number shows its last four only, and the CVV is left out.
     */
    @Override
    public String toString() {
        return "CCConsumerCardInfo : {"
                + " mCardNumber : \"" + CCConsumerCardUtils.getFormattedCard(mCardNumber != null ? mCardNumber : "", '*', CCConsumerMaskFormat.CARD_MASK_LAST_FOUR, null) + "\","
                + " mAccountType : \"" + mAccountType + "\","
                + " mExpirationDate : \"" + mExpirationDate + "\","
                + " mPostalCode : \"" + mPostalCode + "\" }";
    }
}
