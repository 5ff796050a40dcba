package com.bralavan.consumersdk.domain.response;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.CCConsumerObject;

/**
 * What the host's CCConsumerApiBridge hands back; a non-null error means the call failed.
 */
public abstract class CCConsumerApiBridgeResponse extends CCConsumerObject {

    @Nullable
    public abstract CCConsumerError getCCConsumerError();

    public abstract void setCCConsumerError(@Nullable CCConsumerError CCConsumerError);

}
