/*
 * Fieldless body tagged TYPE_TERMINAL_RESTART_RESPONSE, so its message carries nothing after the
 * header fields.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_TERMINAL_RESTART_RESPONSE)
@JumpStructure(fields = {})
public class TerminalRestartResponse extends BaseTnmsBody {

}
