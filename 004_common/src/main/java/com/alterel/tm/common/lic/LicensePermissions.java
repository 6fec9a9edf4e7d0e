/*
 * Maps a license's permissions block onto annotated structures. The outer structure, under tag
 * 0x07 with a BER-TLV length, holds a tagged collection whose entries are built as one of eight
 * permission classes chosen by tag; any other tag is kept as LicenseFile.UnknownTag. Every
 * permission class extends LicensePermission, which adds a flags byte to the end date fields
 * inherited through BaseDateTag. It also exposes a canonical name and an optional permissions
 * object. Each class's own field list decides which of those fields its layout contains and in
 * what order.
 */
package com.alterel.tm.common.lic;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = {"tags"})
@JumpTag(0x07)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
public class LicensePermissions {
    // Only the first three tag values are public; the others are private and serve only the
    // annotations in this file.
    public static final int TAG_TMS_PERMISSIONS = 0x88;
    public static final int TAG_TMS_SE_PERMISSIONS = 0x89;
    public static final int TAG_KDH_PERMISSIONS = 0x8A;
    private static final int TAG_ECR_PERMISSIONS = 0x82;
    private static final int TAG_TRPOS_PERMISSIONS = 0x84;
    private static final int TAG_GOLDEN_CROWN_PERMISSIONS = 0x85;
    private static final int TAG_HEMS_PERMISSIONS = 0x86;
    private static final int TAG_CTLS_PERMISSIONS = 0x87;

    // An entry can be any listed class or LicenseFile.UnknownTag, so code walking this list has to
    // check each element's type before casting it.
    @JumpTaggedCollection(clazz = ArrayList.class, classes = {
            TMSPermissions.class,
            TMSSEPermissions.class,
            KDHPermissions.class,
            ECRPermission.class,
            TRPOSPermission.class,
            GoldenCrownPermission.class,
            HEMSPermission.class,
            CTLSPermission.class
    }, defaultClass = LicenseFile.UnknownTag.class)
    public ArrayList<Object> tags;

    public static class TMSTag {
    }

    // The layout is a one-byte permissions bitmap followed by the end date; the inherited flags
    // byte is not part of it.
    @JumpStructure(fields = {"permissions", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_TMS_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class TMSPermissions extends LicensePermission {
        public static class Permissions extends AbstractPermissions {
            /**
             * Taken from bit 7 of the one-byte bitmap declared on the permissions field.
             */
            @JumpBitmap.Bit(7)
            public boolean general;
            public Permissions() {
                super();
            }
            public Permissions(boolean in) {
                super();
                general = in;
            }
        }

        @JumpBitmap(size = 1)
        public Permissions permissions;

        @Override
        public String getCanonicalName() {
            return "tms";
        }

        // Returns the bitmap object as held, so the result is null when permissions was never set.
        public AbstractPermissions getPermissions() {
            return permissions;
        }
    }

    // Same layout as TMSPermissions but under tag 0x89, and its canonical name is upper case,
    // unlike the lower-case names of the other classes.
    @JumpStructure(fields = {"permissions", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_TMS_SE_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class TMSSEPermissions extends LicensePermission {
        public static class Permissions extends AbstractPermissions {
            @JumpBitmap.Bit(7)
            public boolean general;
            public Permissions() {
                super();
            }
            public Permissions(boolean in) {
                super();
                general = in;
            }
        }

        @JumpBitmap(size = 1)
        public Permissions permissions;

        @Override
        public String getCanonicalName() {
            return "TSE";
        }

        public AbstractPermissions getPermissions() {
            return permissions;
        }
    }

    // The layout is one unsigned client id byte followed by the end date, with no bitmap; the
    // permission object is derived from that id instead.
    @JumpStructure(fields = {"clientId", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_KDH_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class KDHPermissions extends LicensePermission {

        public static class Permissions extends AbstractPermissions {
            private int clientId;

            public Permissions(int id) {
                super();
                clientId = id;
            }

            /**
             * Any positive id counts as allowed: id 5 gives true and id 0 gives false.
             */
            public boolean isAllow() {
                return clientId > 0;
            }

            public int getClientId() {
                return clientId;
            }

        }

        // Held in a short so that an unsigned byte such as 200 stays 200 rather than becoming -56
        // as a Java byte would.
        @JumpByte
        @JumpUnsigned
        public short clientId;

        @Override
        public String getCanonicalName() {
            return "kdh";
        }

        // Builds a fresh Permissions from clientId on every call, so the result always reflects
        // the current field value, and the narrowed return type spares callers a cast.
        @Override
        public Permissions getPermissions() {
            return new Permissions(clientId);
        }
    }

    public static class TMSMonitoringPermissions extends LicensePermission {
        public static class Permissions extends AbstractPermissions {
            public boolean general;
            public Permissions() {
                super();
            }
            public Permissions(boolean in) {
                super();
                general = in;
            }
        }

        public Permissions permissions;

        @Override
        public String getCanonicalName() {
            return "monitoring";
        }

        public AbstractPermissions getPermissions() {
            return permissions;
        }
    }

    // getPermissions returns null unless a subclass overrides it, so the terminal permission
    // classes, which do not override it, always give null.
    public static abstract class LicensePermission extends BaseDateTag {

        /**
         * Only the TRPOS, GoldenCrown, HEMS and CTLS layouts list flags among their fields.
         */
        @JumpByte
        public short flags;

        public abstract String getCanonicalName();

        public AbstractPermissions getPermissions() {
            return null;
        }

        public static class AbstractPermissions {
            public AbstractPermissions() {
            }
        }
    }

    public static abstract class TerminalLicensePermission extends LicensePermission {

        private String name;

        protected TerminalLicensePermission(String name) {
            this.name = name;
        }

        @Override
        public String getCanonicalName() {
            return name;
        }
    }

    // ECR entries carry only the end date, without the flags byte that the other terminal
    // permissions have.
    @JumpStructure(fields = {"endYear", "endMonth", "endDay"})
    @JumpTag(TAG_ECR_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class ECRPermission extends TerminalLicensePermission {
        public ECRPermission() {
            super("ecr");
        }
    }

    // TRPOS, GoldenCrown, HEMS and CTLS share this flags-then-end-date layout and differ only in
    // tag and canonical name.
    @JumpStructure(fields = {"flags", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_TRPOS_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class TRPOSPermission extends TerminalLicensePermission {
        public TRPOSPermission() {
            super("trpos");
        }
    }

    @JumpStructure(fields = {"flags", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_GOLDEN_CROWN_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class GoldenCrownPermission extends TerminalLicensePermission {
        public GoldenCrownPermission() {
            super("gcrown");
        }
    }


    @JumpStructure(fields = {"flags", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_HEMS_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class HEMSPermission extends TerminalLicensePermission {
        public HEMSPermission() {
            super("hems");
        }
    }

    @JumpStructure(fields = {"flags", "endYear", "endMonth", "endDay"})
    @JumpTag(TAG_CTLS_PERMISSIONS)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class CTLSPermission extends TerminalLicensePermission {
        public CTLSPermission() {
            super("ctls");
        }
    }

}
