/*
 * Enumerates the three SMTP security methods, each carrying the pair of meters used for transport
 * connection and for message send. fromMnemonic turns a configured word into a method, so callers
 * can pick both meters from one setting.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.util.meter.Meter;

import org.apache.commons.lang3.StringUtils;

public enum SecurityMethod {
    NONE(Meter.emailTransportConnectSmtp, Meter.emailSendMessageSmtp),
    TLS_SSL(Meter.emailTransportConnectSmtps, Meter.emailSendMessageSmtps),
    STARTTLS(Meter.emailTransportConnectSmtpStartTls, Meter.emailSendMessageSmtpStartTls);

    /**
     * Maps a configured mnemonic, trimmed and case-insensitive, to a security method. Null or blank
     * input yields defaultValue (NONE if that is null); unrecognized input yields NONE.
     */
    public static final SecurityMethod fromMnemonic(String mnemnonic, SecurityMethod defaultValue) {
        SecurityMethod method;
        
        // Trimming and lower-casing first means " SMTPS " becomes "smtps" and matches TLS_SSL; all
        // four spellings in the first group name the same method.
        switch (StringUtils.trimToEmpty(mnemnonic).toLowerCase()) {
        case "ssl":
        case "tls":
        case "tls_ssl":
        case "smtps":
            method = TLS_SSL;
            break;
        case "starttls":
            method = STARTTLS;
            break;
        default:
            // Blankness is tested on the raw input, so whitespace-only input gets defaultValue
            // just like null, while an unknown word such as "plain" falls to NONE even when
            // defaultValue is set.
            method = StringUtils.isBlank(mnemnonic) && defaultValue != null ? defaultValue : NONE;
        }
        
        return method;
    }

    private final Meter transportConnectMeter;
    private final Meter sendMeter;
    
    private SecurityMethod(Meter transportConnectMeter, Meter sendMeter) {
        this.transportConnectMeter = transportConnectMeter;
        this.sendMeter = sendMeter;
    }
    
    public final Meter getTransportConnectMeter() { return transportConnectMeter; }
    public final Meter getSendMeter() { return sendMeter; }
}
