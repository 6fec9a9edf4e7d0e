package com.alterel.tm.common.ma;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpUnsigned;

/**
 * Subclass fields are serialized after seqNo and terminalId, as each subclass's field list starts
 * with them; terminalId occupies exactly 8 ASCII bytes.
 */
public abstract class BaseMultiApplicationMessage {

    /** Sequential message number. */
    @JumpShort @JumpUnsigned @JumpByteOrder(littleEndian=false) public int seqNo;

    /** Terminal id (TID) */
    @JumpString(dataLength=DataLength.FIXED_LENGTH, maxSize=8, encoding="ASCII") public String terminalId;

    /** List of classes to support subtype detection in serialization */
    public static Class<?>[] subclasses = {FileRequestMessage.class, FileResponseMessage.class, SessionFinishRequest.class, SessionFinishResponse.class};

}
