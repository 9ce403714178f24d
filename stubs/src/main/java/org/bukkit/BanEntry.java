package org.bukkit;

import java.util.Date;

/**
 * Stand-in for the server API's ban entry. A null expiry is a permanent ban.
 */
public class BanEntry {
    final String target;
    final String reason;
    final Date expires;

    BanEntry(String target, String reason, Date expires) {
        this.target = target;
        this.reason = reason;
        this.expires = expires;
    }

    public String getTarget() {
        return target;
    }
}
