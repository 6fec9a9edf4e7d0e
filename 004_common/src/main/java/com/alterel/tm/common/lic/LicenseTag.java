/*
 * Declares the container under tag 0xE0, with a BER-TLV length around the tags field inherited
 * from BaseLicenseTag.
 */
package com.alterel.tm.common.lic;

import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpTag(0xE0)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
@JumpStructure(fields = {"tags"})
public class LicenseTag extends BaseLicenseTag {
}
