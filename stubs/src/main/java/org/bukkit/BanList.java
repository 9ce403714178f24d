package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server API's ban list: name bans kept in memory. Expired bans are dropped when
 * the list is read.
 */
public class BanList {
    public enum Type { NAME }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    public BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(target, reason, expires);
        entries.put(target, entry);
        return entry;
    }

    public Set<BanEntry> getBanEntries() {
        entries.values().removeIf(entry -> entry.expires != null && entry.expires.before(new Date()));
        return new LinkedHashSet<>(entries.values());
    }
}
