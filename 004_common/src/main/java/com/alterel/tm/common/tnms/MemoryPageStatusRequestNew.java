/*
 * Fieldless body tagged TYPE_MEMORY_PAGE_STATUS_REQUEST_NEW, so its message carries nothing after
 * the header fields.
 */
package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(TNMSMessage.TYPE_MEMORY_PAGE_STATUS_REQUEST_NEW)
@JumpStructure(fields = {})
public class MemoryPageStatusRequestNew extends BaseTnmsBody {
}
