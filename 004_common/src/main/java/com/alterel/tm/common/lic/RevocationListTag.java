/*
 * Same annotated layout as LicenseTag, a BER-TLV container of the inherited tags field, told apart
 * only by tag 0xE1.
 */
package com.alterel.tm.common.lic;

import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(0xe1)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
@JumpStructure(fields = {"tags"})
public class RevocationListTag extends BaseLicenseTag {
}
