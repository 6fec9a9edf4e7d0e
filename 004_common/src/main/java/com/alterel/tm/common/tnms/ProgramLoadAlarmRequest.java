/*
 * Body tagged TYPE_PROG_LOAD_REQUEST that carries terminal and hardware identity, a boot program
 * name, a length-prefixed configuration blob and two BCD numbers. The string constructor turns
 * configString into US-ASCII bytes before storing it.
 */
package com.alterel.tm.common.tnms;

import java.nio.charset.StandardCharsets;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpTag(TNMSMessage.TYPE_PROG_LOAD_REQUEST)
@JumpStructure(fields = {
        "controlBits",
        "alarmTypeCode",
        "terminalId",
        "bootProgramName",
        "hwIdPrefix",
        "hwId",
        "configString",
        "maxMessageSize",
        "communicationSpeed"
})
public class ProgramLoadAlarmRequest extends BaseTnmsBody {

    @JumpByte
    @JumpUnsigned
    public short controlBits;

    @JumpByte
    @JumpUnsigned
    public short alarmTypeCode;

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String terminalId;

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 10)
    public String bootProgramName;

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 4)
    public String hwIdPrefix;

    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
    public String hwId;

    // Declared with a one-byte length prefix written before the bytes themselves.
    @JumpBinary(dataLength = DataLength.ONE_BYTE_LENGTH)
    public byte[] configString;

    // Six BCD nibbles allow 0 to 999999. The ten nibbles of communicationSpeed allow up to
    // 9999999999, which is more than an int can hold, so that field is a long.
    @JumpBCD(nibbles = 6)
    public int maxMessageSize;

    @JumpBCD(nibbles = 10)
    public long communicationSpeed;

    public ProgramLoadAlarmRequest() {
    }

    public ProgramLoadAlarmRequest(short controlBits, short alarmTypeCode, String terminalId, String bootProgramName, String hwIdPrefix, String hwId, String configString, int maxMessageSize, long communicationSpeed) {
        this.controlBits = controlBits;
        this.alarmTypeCode = alarmTypeCode;
        this.terminalId = terminalId;
        this.bootProgramName = bootProgramName;
        this.hwIdPrefix = hwIdPrefix;
        this.hwId = hwId;
        // US-ASCII encoding replaces any non-ASCII character with a substitute byte; a null string
        // stays null rather than becoming an empty array.
        this.configString = configString != null ? configString.getBytes(StandardCharsets.US_ASCII) : null;
        this.maxMessageSize = maxMessageSize;
        this.communicationSpeed = communicationSpeed;
    }
}
