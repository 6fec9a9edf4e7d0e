/*
 * Models a license body as a list of tagged entries decoded by the jump annotations, and answers
 * LicenseBaseInfo queries from that list. Each getter finds the first entry of its type with
 * LicenseFile.getTag and returns that entry's value, or null when the entry is absent. Permission
 * lookups go two levels deep: first to the LicensePermissions entry, then to a permission of the
 * requested class inside its own tags. Nested static classes define the issuer, licensee, date and
 * SNRange entries; permissions and branding come from their own classes.
 */
package com.alterel.tm.common.lic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

public class BaseLicenseTag implements LicenseBaseInfo {

    /**
     * Tag numbers for the entry classes. TAG_BRANDING matches the literal 0x08 on Branding, so the
     * two must change together.
     */
    public static final int TAG_ISSUER_NAME = 0x03;
    public static final int TAG_LICENSEE_NAME = 0x04;
    public static final int TAG_PERMISSIONS = 0x07;
    public static final int TAG_BRANDING = 0x08;
    public static final int TAG_LICENSEE_START_DATE = 0x05;
    public static final int TAG_LICENSEE_END_DATE = 0x06;
    public static final int TAG_SN_RANGE = 0x20;
    public static final int TAG_SN_RANGE_LOW = 0x80;
    public static final int TAG_SN_RANGE_HIGH = 0x81;

    /**
     * Entries in encoded order. Any tag not listed in classes becomes LicenseFile.UnknownTag,
     * which none of the getters match.
     */
    @JumpTaggedCollection(clazz = ArrayList.class,
            classes = {
                    IssuerName.class,
                    LicenseeName.class,
                    LicensePermissions.class,
                    Branding.class,
                    DateStartTag.class,
                    DateEndTag.class,
                    SNRange.class
            },
            defaultClass = LicenseFile.UnknownTag.class)
    public ArrayList<Object> tags;

    /**
     * The date comes from BaseDateTag.getTime on the first DateStartTag; the result is null when
     * no such entry exists.
     */
    public Date getBaseLicenseStart() {
        DateStartTag t = LicenseFile.getTag(tags, DateStartTag.class);
        if (t == null) {
            return null;
        }
        return t.getTime();
    }

    /**
     * Mirror of getBaseLicenseStart, reading DateEndTag instead.
     */
    public Date getBaseLicenseEnd() {
        DateEndTag t = LicenseFile.getTag(tags, DateEndTag.class);
        if (t == null) {
            return null;
        }
        return t.getTime();
    }

    /**
     * Looks up the permission directly by class, so any LicensePermission subclass works,
     * including one that has no LicenseFeature value.
     */
    @Deprecated
    @Override
    public Date getFeatureLicenseDateEnd(Class<? extends LicensePermissions.LicensePermission> feature) {
        LicensePermissions p = LicenseFile.getTag(tags, LicensePermissions.class);
        if (p == null) {
            return null;
        }
        LicensePermissions.LicensePermission t = LicenseFile.getTag(p.tags, feature);
        if (t == null) {
            return null;
        }
        return t.getTime();
    }

    /**
     * The cast to T is unchecked: if the caller's T differs from the class found, the
     * ClassCastException surfaces at the caller's assignment, not here.
     */
    @Deprecated
    public <T extends LicensePermissions.LicensePermission> T getFeaturePermissions(Class<? extends LicensePermissions.LicensePermission> feature) {
        LicensePermissions p = LicenseFile.getTag(tags, LicensePermissions.class);
        if (p == null) {
            return null;
        }
        LicensePermissions.LicensePermission o = LicenseFile.getTag(p.tags, feature);
        if (o == null) {
            return null;
        }
        return (T)o;
    }

    /**
     * Maps the enum to a permission class, then does the same two-level lookup as the deprecated
     * overload. TMS_MONITORING has no case, so it always yields null, as does a license without a
     * LicensePermissions entry.
     */
    @Override
    public Date getFeatureLicenseDateEnd(LicenseFeature feature) {
        Class<? extends LicensePermissions.LicensePermission> featureClass;
        switch (feature) {
            case TMS_BASE:
                featureClass = LicensePermissions.TMSPermissions.class;
                break;
            case TMS_SE:
                featureClass = LicensePermissions.TMSSEPermissions.class;
                break;
            case KDH:
                featureClass = LicensePermissions.KDHPermissions.class;
                break;
            default:
                return null;
        }

        LicensePermissions p = LicenseFile.getTag(tags, LicensePermissions.class);
        if (p == null) {
            return null;
        }
        LicensePermissions.LicensePermission t = LicenseFile.getTag(p.tags, featureClass);
        if (t == null) {
            return null;
        }
        return t.getTime();

    }

    public String getIssuerName() {
        IssuerName o = LicenseFile.getTag(tags, IssuerName.class);
        if (o == null) {
            return null;
        }
        return o.name;
    }

    public String getLicenseeName() {
        LicenseeName o = LicenseFile.getTag(tags, LicenseeName.class);
        if (o == null) {
            return null;
        }
        return o.name;
    }

    /**
     * Null when there is no LicensePermissions entry; otherwise the getTags result over its tags,
     * holding every LicensePermission subclass entry in encoded order.
     */
    public List<LicensePermissions.LicensePermission> getPermissions() {
        LicensePermissions t = LicenseFile.getTag(tags, LicensePermissions.class);
        if (t == null) {
            return null;
        }
        return LicenseFile.getTags(t.tags, LicensePermissions.LicensePermission.class);
    }

    /**
     * Unlike the single-entry getters, returns every SNRange entry; the result is null only when
     * tags itself is null.
     */
    public List<SNRange> getSNRanges() {
        return LicenseFile.getTags(tags, SNRange.class);
    }

    /**
     * Uses the same enum mapping as getFeatureLicenseDateEnd, but returns the permission object
     * rather than its date, with the same unchecked cast to T as the deprecated overload.
     */
    @Override
    public <T extends LicensePermissions.LicensePermission> T getFeaturePermissions(LicenseFeature feature) {
        Class<? extends LicensePermissions.LicensePermission> clazz = null;

        switch (feature) {
            case TMS_BASE:
                clazz = LicensePermissions.TMSPermissions.class;
                break;
            case TMS_SE:
                clazz = LicensePermissions.TMSSEPermissions.class;
                break;
            case KDH:
                clazz = LicensePermissions.KDHPermissions.class;
                break;
            default:
                return null;
        }

        LicensePermissions p = LicenseFile.getTag(tags, LicensePermissions.class);
        if (p == null) {
            return null;
        }
        LicensePermissions.LicensePermission o = LicenseFile.getTag(p.tags, clazz);
        if (o == null) {
            return null;
        }
        return (T)o;
    }

    /**
     * Branding implements LicenseBrandingInfo, so the first Branding entry is returned as is, or
     * null when there is none.
     */
    @Override
    public LicenseBrandingInfo getBranding() {
        return LicenseFile.getTag(tags, Branding.class);
    }

    @JumpStructure(fields = {"name"})
    @JumpTag(TAG_ISSUER_NAME)
    public static class IssuerName {
        @JumpString(encoding = "UTF-8", dataLength = DataLength.BERTLV)
        public String name;
    }

    @JumpStructure(fields = {"name"})
    @JumpTag(TAG_LICENSEE_NAME)
    public static class LicenseeName {
        @JumpString(encoding = "UTF-8", dataLength = DataLength.BERTLV)
        public String name;
    }

    /**
     * Same field layout as DateEndTag; only the tag number differs, and that is what tells the
     * start date from the end date.
     */
    @JumpStructure(fields = {"endYear", "endMonth",  "endDay"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_LICENSEE_START_DATE)
    public static class DateStartTag extends BaseDateTag {

    }

    @JumpStructure(fields = {"endYear", "endMonth",  "endDay"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_LICENSEE_END_DATE)
    public static class DateEndTag extends BaseDateTag {

    }


    /**
     * getLow and getHi read the first SNLow and SNHigh entries of this range's own tag list, so
     * any later duplicates are ignored.
     */
    @JumpStructure(fields = {"tags"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_SN_RANGE)
    public static class SNRange {

        @JumpTaggedCollection(clazz = ArrayList.class,
                classes = {SNLow.class,
                        SNHigh.class
                }, defaultClass = LicenseFile.UnknownTag.class)
        public ArrayList<Object> tags;

        public String getLow() {
            SNLow t = LicenseFile.getTag(tags, SNLow.class);
            if (t == null) {
                return null;
            }
            return t.sn;
        }

        public String getHi() {
            SNHigh t = LicenseFile.getTag(tags, SNHigh.class);
            if (t == null) {
                return null;
            }
            return t.sn;
        }

        @JumpStructure(fields = {"sn"})
        @JumpTag(TAG_SN_RANGE_LOW)
        public static class SNLow {
            @JumpString(encoding = "UTF-8", dataLength = DataLength.BERTLV)
            public String sn;
        }

        @JumpStructure(fields = {"sn"})
        @JumpTag(TAG_SN_RANGE_HIGH)
        public static class SNHigh {
            @JumpString(encoding = "UTF-8", dataLength = DataLength.BERTLV)
            public String sn;
        }
    }
}
