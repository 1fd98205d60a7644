package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

/**
 * Receives the package sizes that AppUtils.getPackageSize asks the package manager for.
 */
public class PackageSizeObserver extends IPackageStatsObserver.Stub {

	private PackageStats stats;

	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		if (succeeded) {
			stats = pStats;
		}
	}
}
