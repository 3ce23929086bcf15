/*
 * Runs as an early-startup graphics bootstrapper: it reads the launch target from the program
 * arguments and acts only on the three client targets. For those, it swaps the data field of the
 * FML configuration object for a dynamic proxy. One Activation records the owning instance, the
 * reflected field, the original data and the proxy. The static active field holds it under the
 * class lock, so activate works at most once until restoreConfiguration clears it. A reflective or
 * runtime failure in bootstrap is logged and startup continues.
 */
package dev.quamevel;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;

import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper;

import org.apache.logging.log4j.LogManager;

/**
 * Selects the startup console as the early window on client launches.
 *
 * <p>The loaded FML configuration is replaced in memory by a proxy that reports the console as the
 * early window provider and enables the early window control; every other access goes to the
 * original configuration, which {@link #restoreConfiguration()} puts back.</p>
 */
public final class ConsoleBootstrap implements GraphicsBootstrapper {
    /**
     * The proxy answers these configuration keys itself. Each is matched against the first
     * argument of a proxied call.
     */
    private static final String PROVIDER = "earlyWindowProvider";
    private static final String CONTROL = "earlyWindowControl";
    /**
     * This is non-null only between a successful activate and restoreConfiguration. Both are
     * static synchronized, so they read and write it under the same lock.
     */
    private static Activation active;

    @Override
    public String name() {
        return "quamevel-auto-enable";
    }

    @Override
    public void bootstrap(String[] arguments) {
        try {
            // Passing false turns off abbreviated option matching, so only the exact launchTarget
            // name is recognised. Unrecognised options are allowed before parse runs, so the
            // launcher's other arguments do not make it throw.
            OptionParser parser = new OptionParser(false);
            final ArgumentAcceptingOptionSpec<String> target = parser.accepts("launchTarget").withRequiredArg();
            parser.allowsUnrecognizedOptions();
            // valueOf returns null when the option is absent, and the check below treats that as a
            // non-client launch.
            final String launchTarget = parser.parse(arguments).valueOf(target);
            // Only client launch targets are handled.
            if (launchTarget == null
                    || !List.of("forgeclient", "forgeclientuserdev", "forgeclientdev").contains(launchTarget)) {
                return;
            }
            activate();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Failure is not fatal: the configured loading screen is kept.
            LogManager.getLogger("QuameVel").error(
                    "Automatic console activation failed; preserving the configured loading screen",
                    exception);
        }
    }

    /**
     * Reads the FML singleton and its configData field reflectively, wraps the current data in a
     * proxy, and writes the proxy back into the field. A call made while an activation is recorded
     * returns at once.
     */
    private static synchronized void activate() throws ReflectiveOperationException {
        if (active != null) {
            return;
        }

        final Field singleton = FMLConfig.class.getDeclaredField("INSTANCE");
        singleton.setAccessible(true);
        final Object instance = singleton.get(null);
        final Field data = FMLConfig.class.getDeclaredField("configData");
        data.setAccessible(true);
        // A null value means the configuration is not loaded yet. The exception thrown here is
        // caught and logged in bootstrap.
        final CommentedConfig original = (CommentedConfig) data.get(instance);
        if (original == null) {
            throw new IllegalStateException("FML configuration is not loaded");
        }

        final Activation activation = new Activation(instance, data, original);
        // The proxy implements CommentedConfig alone and routes every call to Activation.invoke.
        final CommentedConfig overlay = (CommentedConfig) Proxy.newProxyInstance(
                CommentedConfig.class.getClassLoader(), new Class[]{CommentedConfig.class}, activation::invoke);
        // The overlay is set after construction because the Activation must exist before the proxy
        // that refers to it can be built.
        activation.overlay = overlay;

        // If the console itself is configured as provider, the underlying in-memory configuration
        // falls back to the default early window; the overlay still reports the console.
        if ("quamevel".equals(original.get(PROVIDER))) {
            original.set(PROVIDER, "fmlearlywindow");
        }
        // The field is written before active is set, so if the write throws, active stays null and
        // a later call can try again.
        data.set(instance, overlay);
        active = activation;
    }

    /**
     * Puts the original data back only if the field still holds this overlay, so a value stored
     * there after activation is left in place. The activation is forgotten in either case.
     */
    static synchronized void restoreConfiguration() {
        if (active == null) {
            return;
        }
        try {
            if (active.field.get(active.instance) == active.overlay) {
                active.field.set(active.instance, active.original);
            }
            active = null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot restore the FML configuration", exception);
        }
    }

    /**
     * Holds the state of one activation: instance, field and original are fixed, and overlay is
     * set once, right after the proxy is built.
     */
    private static final class Activation {
        private final Object instance;
        private final Field field;
        private final CommentedConfig original;
        private CommentedConfig overlay;

        private Activation(Object instance, Field field, CommentedConfig original) {
            this.instance = instance;
            this.field = field;
            this.original = original;
        }

        private Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
            // Only the first argument is read as a path. For example, get("earlyWindowControl")
            // yields TRUE, while get(List.of("a", "b")) gets a null key and goes to the original.
            final String key = arguments == null || arguments.length == 0 ? null : key(arguments[0]);
            final boolean overridden = PROVIDER.equals(key) || CONTROL.equals(key);
            if (overridden && (method.getName().equals("get") || method.getName().equals("getRaw")
                    || method.getName().equals("set"))) {
                return PROVIDER.equals(key) ? "quamevel" : Boolean.TRUE;
            }
            // Object methods are answered here, so equality and hashing use the proxy's identity
            // instead of reaching the original.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "Startup Console temporary FML configuration";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == arguments[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                };
            }
            try {
                return method.invoke(original, arguments);
            } catch (InvocationTargetException exception) {
                // Unwrapping rethrows the original's own exception, so callers see the same
                // exception type as without the proxy.
                throw exception.getCause();
            }
        }

        /**
         * Accepts a plain string or a one-element string list as a key and returns null for
         * anything else, so only top-level paths can match the overridden keys.
         */
        private static String key(Object path) {
            if (path instanceof String text) {
                return text;
            }
            if (path instanceof List<?> parts && parts.size() == 1 && parts.getFirst() instanceof String text) {
                return text;
            }
            return null;
        }
    }
}
