/*
 * Carries role edits. Each RolePrivilegeUpdateEntry names a role by id, together with the name and
 * privilege list it should get. The wrapper declares no fields, so only the nested type holds
 * data.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.user.UserPrivilege;

import java.util.List;

/**
 * Privilege changes for several roles at once.
 */
public class RolePrivilegeUpdateEntryWrapper {

    /**
     * New name and privileges of one role.
     */
    public static class RolePrivilegeUpdateEntry {
        private final long roleId;
        private final String roleName;
        private final List<UserPrivilege> privileges;

        public RolePrivilegeUpdateEntry(long roleId, String roleName, List<UserPrivilege> privileges) {
            this.roleId = roleId;
            this.roleName = roleName;
            // The list is stored as passed, not copied, so later changes by the caller show
            // through getPrivileges.
            this.privileges = privileges;
        }

        public long getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public List<UserPrivilege> getPrivileges() {
            return privileges;
        }
    }
}
