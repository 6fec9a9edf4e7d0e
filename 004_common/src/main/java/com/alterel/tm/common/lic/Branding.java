/*
 * Holds the branding entry of a license, decoded from a tagged collection under tag 0x08, which
 * equals BaseLicenseTag.TAG_BRANDING. Its known entries are a trade-name string and a logo byte
 * array. getTradeName and getLogo each return the first matching entry's value, or null when it is
 * absent. Any other tag lands in UnknownTag entries, which both getters skip.
 */
package com.alterel.tm.common.lic;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

@JumpStructure(fields = {"tags"})
@JumpTag(0x08)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
public class Branding implements LicenseBrandingInfo {

    public static final int TAG_TRADE_NAME = 0x25;
    public static final int TAG_TRADE_LOGO = 0x26;

    @JumpTaggedCollection(clazz = ArrayList.class,
            classes = {
                TradeName.class,
                TradeLogo.class
            },
            defaultClass = LicenseFile.UnknownTag.class)
        public ArrayList<Object> tags;


    @Override
    public String getTradeName() {
        TradeName o = LicenseFile.getTag(tags, TradeName.class);
        if (o == null) {
            return null;
        }
        return o.name;
    }

    @Override
    public byte[] getLogo() {
        TradeLogo o = LicenseFile.getTag(tags, TradeLogo.class);
        if (o == null) {
            return null;
        }
        return o.image;
    }

    @JumpStructure(fields = {"name"})
    @JumpTag(TAG_TRADE_NAME)
    public static class TradeName {
        @JumpString(encoding = "UTF-8", dataLength = DataLength.BERTLV)
        public String name;
    }

    // maxSize 0xFFFF caps this BER-TLV-limited entry at 65535, and the image takes all of the data
    // inside that limit.
    @JumpStructure(fields = {"image"})
    @JumpTag(TAG_TRADE_LOGO)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV, maxSize = 0xFFFF)
    public static class TradeLogo {
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] image;
    }
}
