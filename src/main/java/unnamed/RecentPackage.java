/*
 * Stores when a package was recorded and how many seconds it stays recent. toJson saves these
 * under the keys p, t and d.
 */
package unnamed;

import java.util.Date;

import org.json.JSONObject;

final class RecentPackage {
    String packageName;
    Date openedAt = new Date(System.currentTimeMillis());
    int ttlSeconds = 600;

    RecentPackage() {
    }

    RecentPackage(String packageName) {
        this();
        this.packageName = packageName;
    }

    final boolean isRecent() {
        // With the default TTL of 600, the package stays recent for 600000 ms after openedAt.
        return ((System.currentTimeMillis() - openedAt.getTime()) < (ttlSeconds * 1000));
    }

    final JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("p", this.packageName);
            data.put("t", this.openedAt.getTime());
            data.put("d", this.ttlSeconds);
        } catch (Exception e) {
        }
        return data;
    }
}
