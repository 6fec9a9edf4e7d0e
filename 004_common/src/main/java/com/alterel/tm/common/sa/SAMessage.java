/*
 * Describes a message as a set of optional fields, each under a one-byte tag in tag-length-value
 * order, with a two-byte little-endian length limit for the structure. Most fields are strings,
 * while dataMD5 and fileData are raw bytes.
 */
package com.alterel.tm.common.sa;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;

@JumpTaggedStructure(tagSize = 1, order = JumpTaggedStructure.Order.TLV, limitation = JumpLimited.Limitation.TWO_BYTES_LITTLE_ENDIAN_LENGTH)
public class SAMessage {
    /**
     * Every field is optional, so any subset may be set; unset fields stay null.
     */
    @JumpTag(0x19)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String operationCode;

    @JumpTag(0x54)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String realDeviceId;

    @JumpTag(0x3C)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String fileName;

    @JumpTag(0x3D)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String fileId;

    @JumpTag(0x3F)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String deviceSerialNo;

    /**
     * Tag 0x3E is declared after 0x3F, so field order here does not follow tag order.
     */
    @JumpTag(0x3E)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String deviceType;


    @JumpTag(0x40)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String cmdRunMode1;

    @JumpTag(0x41)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String cmdRunMode2;

    @JumpTag(0x43)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String resultStatus;

    /**
     * Held as a string rather than a number, like the other numeric-sounding fields.
     */
    @JumpTag(0x44)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String fileLength;

    /**
     * Raw bytes rather than a string, unlike the fields around it.
     */
    @JumpTag(0x45)
    @JumpBinary(dataLength = DataLength.INFINITE)
    @JumpOptional
    public byte[] dataMD5;

    @JumpTag(0x59)
    @JumpString(dataLength = DataLength.INFINITE)
    @JumpOptional
    public String deviceModelName;

    /**
     * Raw file content, declared last although its tag 0x46 is lower than 0x59 above.
     */
    @JumpTag(0x46)
    @JumpBinary(dataLength = DataLength.INFINITE)
    @JumpOptional
    public byte[] fileData;

}
