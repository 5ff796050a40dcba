/*
 * Converts the controller's option values into what the audio driver accepts. Some map to the
 * driver's enum constant of the same name, and others map to the name string itself. CAPK
 * conversion is delegated to BarcodeRenderer.toDeviceCapk.
 */
package com.bbpos.bbdevice;

import com.bbpos.audio.AudioTypes;

import java.util.Hashtable;

/**
 * The values handed to the audio-jack driver for the controller's own: the driver's enum of the
 * same name, or the name itself.
 */
public final class AudioParameterMapper {
    /**
     * The private constructor blocks instances; every member is static.
     */
    private AudioParameterMapper() {
    }

    public static AudioTypes.AudioTransactionType toAudioTransactionType(BBDeviceController.TransactionType transactionType) {
        // valueOf throws IllegalArgumentException when the driver enum has no constant with this
        // name. A null input gives null.
        return transactionType == null ? null : AudioTypes.AudioTransactionType.valueOf(transactionType.name());
    }

    public static AudioTypes.AudioCheckCardMode toAudioCheckCardMode(BBDeviceController.CheckCardMode checkCardMode) {
        return checkCardMode == null ? null : AudioTypes.AudioCheckCardMode.valueOf(checkCardMode.name());
    }

    public static AudioTypes.VasTerminalMode convert(BBDeviceController.VASTerminalMode mode) {
        return mode == null ? null : AudioTypes.VasTerminalMode.valueOf(mode.name());
    }

    public static Object convert(BBDeviceController.EmvOption emvOption) {
        // Unlike the enum mappers above, these name() calls throw NullPointerException on a null
        // argument.
        return emvOption.name();
    }

    public static Object convert(BBDeviceController.ReadNdefRecord readNdefRecord) {
        return readNdefRecord.name();
    }

    public static Object map(BBDeviceController.EncryptionMethod value) {
        return value.name();
    }

    public static Object map(BBDeviceController.EncryptionKeySource value) {
        return value.name();
    }

    public static Object map(BBDeviceController.EncryptionPaddingMethod value) {
        return value.name();
    }

    public static Object map(BBDeviceController.EncryptionKeyUsage value) {
        return value.name();
    }

    public static Hashtable<String, String> toAudioCapk(CAPK capk) {
        // The result leaves out any CAPK field that is null.
        return BarcodeRenderer.toDeviceCapk(capk);
    }
}
