/*
 * Base of the message body classes; reports the type code from the subclass's JumpTag, or 0xff
 * when there is none.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpTag;

public abstract class BaseTnmsBody {

    public short getMessageType() {
        JumpTag annotation = getClass().getAnnotation(JumpTag.class);
        return (annotation != null) ? (short) annotation.value() : (short) 0xff;
    }

}
