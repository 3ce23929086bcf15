// Stand-in for the NeoForge loader's GraphicsBootstrapper: only the members that this plug-in uses.
package net.neoforged.neoforgespi.earlywindow;

/** Run by the loader with the launch arguments before the early window is chosen. */
public interface GraphicsBootstrapper {
    String name();

    void bootstrap(String[] arguments);
}
