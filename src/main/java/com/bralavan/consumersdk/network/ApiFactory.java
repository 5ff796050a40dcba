/*
 * Creates a fresh API implementation on each call, each needing its own endpoint.
 */
package com.bralavan.consumersdk.network;

public final class ApiFactory {
    public static CCConsumerApiImpl create(){
       return new CCConsumerApiImpl();
    }
}
