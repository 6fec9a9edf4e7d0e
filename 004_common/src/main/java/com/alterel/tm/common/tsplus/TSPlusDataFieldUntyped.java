/*
 * Has the same layout and tag values as TSPlusDataField, written here as literals. The difference
 * is that terminal statistics decode into TermStatUntyped, which keeps its entries as raw bytes
 * instead of named fields.
 */
package com.alterel.tm.common.tsplus;

import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;

@JumpRoot(id = 0)
@JumpTaggedStructure(limitation = JumpLimited.Limitation.TWO_BCD, tagSize = 2, order = JumpTaggedStructure.Order.LTV)
public class TSPlusDataFieldUntyped {

	@JumpComplex
	@JumpOptional
	@JumpTag(0x3432)
	public TaskPlanner taskPlanner;
	@JumpComplex
	@JumpOptional
	@JumpTag(0x5453)
	public TermStatUntyped termStat;
	@JumpComplex
	@JumpOptional
	@JumpTag(0x4d53)
	public ModulesStatus modulesStatus;
	@JumpComplex
	@JumpOptional
	@JumpTag(0x5354)
	public AdvertStat advertStat;
}
