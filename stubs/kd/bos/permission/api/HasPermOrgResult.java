/* Stand-in for the platform: the orgs a user holds an entity permission in. */
package kd.bos.permission.api;

import java.util.Set;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final Set<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, Set<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public Set<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
