package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

/**
 * Receives the package sizes that AppUtils.getPackageSize asks the package manager for.
 */
public class PackageSizeObserver extends IPackageStatsObserver.Stub {

	private volatile PackageStats stats;

	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		if (succeeded) {
			stats = pStats;
		}
	}

	/** The sizes from the last successful callback, or null until one arrives. */
	public PackageStats getStats() {
		return stats;
	}
}
