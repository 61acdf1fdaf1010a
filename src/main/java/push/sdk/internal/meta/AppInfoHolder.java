/*
 * Process-wide holder for package info; RalterelClient fills it once and reads manifest meta-data
 * from it.
 */
package push.sdk.internal.meta;

import android.content.pm.PackageItemInfo;

public class AppInfoHolder {

    public static AppInfoHolder instance;
    public PackageItemInfo applicationInfo;

    public AppInfoHolder(PackageItemInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
