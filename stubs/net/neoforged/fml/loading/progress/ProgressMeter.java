// Stand-in for the NeoForge loader's ProgressMeter: a label and a count of steps done.
package net.neoforged.fml.loading.progress;

public final class ProgressMeter {
    private final Message label;
    private final int steps;
    private volatile int current;

    ProgressMeter(String label, int steps) {
        this.label = new Message(label);
        this.steps = steps;
    }

    public Message label() {
        return label;
    }

    public int steps() {
        return steps;
    }

    public float progress() {
        return steps > 0 ? (float) current / steps : 0f;
    }

    public void increment() {
        current++;
    }

    /** Removes the meter from the current progress. */
    public void complete() {
        StartupNotificationManager.remove(this);
    }
}
