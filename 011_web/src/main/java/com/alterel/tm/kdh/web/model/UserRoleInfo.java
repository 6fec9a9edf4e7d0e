/*
 * Describes a user role by copying its id and label at construction and attaching a list of
 * privileges, each with its own label and an enabled flag.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.core.user.UserRole;

import java.util.List;

public class UserRoleInfo {
    private long id;
    private String label;
    private List<RolePrivilege> privileges;

    public UserRoleInfo(UserRole role, List<RolePrivilege> privileges) {
        // role must be non-null; later changes to the role object do not reach the id and label
        // copied here.
        this.id = role.getId();
        this.label = role.getLabel();
        this.privileges = privileges;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public List<RolePrivilege> getPrivileges() {
        return privileges;
    }

    /**
     * Pairs one privilege with a label and an enabled flag, all fixed at construction.
     */
    public static class RolePrivilege {
        private UserPrivilege privilege;
        private String label;
        private boolean enabled;

        public RolePrivilege(UserPrivilege privilege, String label, boolean enabled) {
            this.privilege = privilege;
            this.label = label;
            this.enabled = enabled;
        }

        public UserPrivilege getPrivilege() {
            return privilege;
        }

        public String getLabel() {
            return label;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
