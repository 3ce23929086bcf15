// Stand-in for the NeoForge loader's StartupNotificationManager: the meters of the loading in progress.
package net.neoforged.fml.loading.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StartupNotificationManager {
    private static final List<ProgressMeter> METERS = new CopyOnWriteArrayList<>();

    private StartupNotificationManager() {
    }

    /** The meters in progress, oldest first. */
    public static List<ProgressMeter> getCurrentProgress() {
        return List.copyOf(METERS);
    }

    public static ProgressMeter addMeter(String label, int steps) {
        final ProgressMeter meter = new ProgressMeter(label, steps);
        METERS.add(meter);
        return meter;
    }

    static void remove(ProgressMeter meter) {
        METERS.remove(meter);
    }
}
