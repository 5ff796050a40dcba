package com.bralavan.consumersdk.views;

/**
 * Callback of the card entry fields, called each time a field has applied its mask or format to
 * a change of its text, whether or not the field holds text.
 */
public interface CCConsumerUiTextChangeListener {

    void onTextChanged();
}
