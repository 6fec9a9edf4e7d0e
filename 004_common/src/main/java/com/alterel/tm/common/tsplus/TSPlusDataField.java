/*
 * Top-level container that picks out up to four optional elements by two-byte tag: task planner,
 * terminal statistics, modules status and advert statistics. In LTV order each element's length,
 * in TWO_BCD form, comes before its tag.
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
public class TSPlusDataField {
	public static final int TYPE_42 = 0x3432;
	public static final int TYPE_TS = 0x5453;
	public static final int TYPE_MS = 0x4D53;
	public static final int TYPE_ST = 0x5354;
	
	@JumpComplex
	@JumpOptional
	@JumpTag(TYPE_42)
	public TaskPlanner taskPlanner;
	@JumpComplex
	@JumpOptional
	@JumpTag(TYPE_TS)
	public TermStat termStat;
	@JumpComplex
	@JumpOptional
	@JumpTag(TYPE_MS)
	public ModulesStatus modulesStatus;
	@JumpComplex
	@JumpOptional
	@JumpTag(TYPE_ST)
	public AdvertStat advertStat;
}
