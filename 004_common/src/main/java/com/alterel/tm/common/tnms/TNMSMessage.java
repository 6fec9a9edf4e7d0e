/*
 * Top-level frame made of an unsigned message type byte, a big-endian unsigned 16-bit sequence
 * number and a body. The body class is chosen by matching messageType against the JumpTag of each
 * listed class, with UnknownTnmsMessage as the fallback. The type constants come in request and
 * response pairs, each response code one above its request code.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTaggedAbstract;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpRoot(id = 0)
@JumpStructure(fields = {
        "messageType",
        "sequenceNumber",
        "body"
})
public class TNMSMessage {

    // Each code fits in one unsigned byte, and none equals 0xff, the value BaseTnmsBody reports
    // for an untagged body.
    public static final short TYPE_PROG_LOAD_REQUEST = 0x90;
    public static final short TYPE_PROG_LOAD_ACKNOWLEDGE = 0x91;

    public static final short TYPE_CONFIG_XM_FORMAT_REQUEST = 0xc5;
    public static final short TYPE_CONFIG_XM_FORMAT_RESPONSE = 0xc6;

    public static final short TYPE_PAGE_CHECKSUM_REQUEST = 0xc7;
    public static final short TYPE_PAGE_CHECKSUM_RESPONSE = 0xc8;

    public static final short TYPE_TERMINAL_RESTART_REQUEST = 0x30;
    public static final short TYPE_TERMINAL_RESTART_RESPONSE = 0x31;

    public static final short TYPE_MEMORY_PAGE_STATUS_REQUEST = 0x7e;
    public static final short TYPE_MEMORY_PAGE_STATUS_RESPONSE = 0x7f;

    public static final short TYPE_MEMORY_PAGE_STATUS_REQUEST_NEW = 0x8e;
    public static final short TYPE_MEMORY_PAGE_STATUS_RESPONSE_NEW = 0x8f;

    public static final short TYPE_BLOCK_LOAD_REQUEST = 0x68;
    public static final short TYPE_BLOCK_LOAD_RESPONSE = 0x69;

    @JumpByte
    @JumpUnsigned
    public short messageType;

    // Ranges from 0 to 65535; neither constructor sets it, so it stays 0 until assigned.
    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int sequenceNumber;

    // Each class listed here needs a JumpTag equal to one of the constants above, so adding a body
    // type means adding both its tag and its class.
    @JumpTaggedAbstract(
            classes = {
                    BlockLoadRequest.class,
                    BlockLoadResponse.class,
                    ConfigXmFormatRequest.class,
                    ConfigXmFormatResponse.class,
                    MemoryPageStatusRequestOld.class,
                    MemoryPageStatusResponseOld.class,
                    MemoryPageStatusRequestNew.class,
                    MemoryPageStatusResponseNew.class,
                    PageChecksumRequest.class,
                    PageChecksumResponse.class,
                    ProgramLoadAcknowledge.class,
                    ProgramLoadAlarmRequest.class,
                    TerminalRestartRequest.class,
                    TerminalRestartResponse.class
            },
            defaultClass = UnknownTnmsMessage.class,
            fieldName = "messageType"
    )
    public BaseTnmsBody body;

    // messageType is not taken from the body; the caller passes a code that matches the body's
    // tag, such as body.getMessageType().
    public TNMSMessage(short messageType, BaseTnmsBody body) {
        this.messageType = messageType;
        this.body = body;
    }

    public TNMSMessage() {
    }

}
