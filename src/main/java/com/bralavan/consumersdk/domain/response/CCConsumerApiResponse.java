/*
 * Base for API responses: each subclass keeps its own error field behind these nullable accessors,
 * so callers check any response the same way.
 */
package com.bralavan.consumersdk.domain.response;

import androidx.annotation.Nullable;

import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.CCConsumerObject;

public abstract class CCConsumerApiResponse extends CCConsumerObject {



    @Nullable
    public abstract CCConsumerError getCCConsumerError();

    public abstract void setCCConsumerError(@Nullable CCConsumerError CCConsumerError);

}
