/*
 * Wraps the license for unmarshalling: the leading tag is read as an unsigned big-endian 16-bit
 * value, and the rest becomes the nested UniposLicenseFile that parse returns.
 */
package com.alterel.tm.common.lic.unipos;

import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = {"tag", "licenseFile"})
@JumpRoot(id = 0)
public class UniposTermLicenseFile {

  @JumpShort
  @JumpByteOrder(littleEndian=false)
  @JumpUnsigned
  public int tag;
  @JumpComplex
  public UniposLicenseFile licenseFile;
}
