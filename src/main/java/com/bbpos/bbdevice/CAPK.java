package com.bbpos.bbdevice;

/**
 * A certificate authority public key as the reader stores it. Every field is a hex string.
 */
public class CAPK {
    public String location;

    public String rid;

    public String index;

    public String exponent;

    public String size;

    public String modulus;

    public String checksum;
}
