/*
 * Fieldless body tagged TYPE_PROG_LOAD_ACKNOWLEDGE, so its message carries nothing after the
 * header fields.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_PROG_LOAD_ACKNOWLEDGE)
@JumpStructure(fields = {})
public class ProgramLoadAcknowledge extends BaseTnmsBody {

}
