// Stand-in for the NeoForge loader's ImmediateWindowProvider: only the members that this plug-in uses.
package net.neoforged.neoforgespi.earlywindow;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Opens and draws the early loading window until the game takes it over. */
public interface ImmediateWindowProvider {
    String name();

    /** Opens the window and returns the tick that the loader runs on its main thread. */
    Runnable initialize(String[] arguments);

    /** Hands the window to the game with the size and title it asks for and returns its handle. */
    long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor);
}
