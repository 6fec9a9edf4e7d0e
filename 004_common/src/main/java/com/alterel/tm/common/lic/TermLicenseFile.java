/*
 * Root structure with id 0. It holds one unsigned tag byte, kept in a short so it stays within 0
 * to 255, followed by a LicenseFile.CommonContainer parsed as a nested structure.
 */
package com.alterel.tm.common.lic;

import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = {"tag", "container"})
@JumpRoot(id = 0)
public class TermLicenseFile {

    @JumpByte
    @JumpUnsigned
    public short tag;

    @JumpComplex
    public LicenseFile.CommonContainer container;
}
