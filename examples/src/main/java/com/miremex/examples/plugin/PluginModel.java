/*
 * Runs the modules plug-in activator once, outside a running framework, with nothing happening
 * over model time. onStartup builds a proxy bundle context over a folder and starts the activator.
 * It then records which jar URLs the activator appended to the workspace's module library list,
 * reads the shared instance, stops the activator and reads the shared instance again. report
 * prints those three results.
 */
package com.miremex.examples.plugin;

import com.miremex.engine.Engine;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.modules.ModulesPlugin;
import com.miremex.objectmodel.elements.MiremexWorkspace;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plug-in (modules) as the IDE's framework would run it, and no more: a bundle whose entries are the
 * files under the folder {@code folder} is handed to the activator's start, then to its stop. It
 * prints the jars the activator registered with the workspace and the shared instance before and
 * after stop.
 */
public class PluginModel extends ExampleModel {
    /**
     * Jar URLs the activator appended during start; a null entry prints as not in the folder.
     */
    private final List<URL> registered = new ArrayList<>();
    private ModulesPlugin sharedAfterStart;
    private ModulesPlugin sharedAfterStop;

    public PluginModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
    }

    @Override
    public double stopTime() {
        // Zero, because all the work is done in onStartup.
        return 0;
    }

    @Override
    public void onStartup() {
        BundleContext context = contextFor(Paths.get(parameter("folder", ".")));
        // The list size before start marks where the activator's additions begin. 2 entries before
        // and 4 after copies entries 2 and 3.
        List<URL> jars = MiremexWorkspace.getWorkspace().getModuleLibraryJars();
        int before = jars.size();
        ModulesPlugin plugin = new ModulesPlugin();
        try {
            plugin.start(context);
            registered.addAll(jars.subList(before, jars.size()));
            sharedAfterStart = ModulesPlugin.getDefault();
            plugin.stop(context);
            sharedAfterStop = ModulesPlugin.getDefault();
        } catch (Exception e) {
            // Checked exceptions from start or stop are rethrown wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The framework's part: a bundle whose entries are the files under {@code root}. */
    private static BundleContext contextFor(Path root) {
        // Proxy that answers five Bundle methods by name; any other call returns null.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(PluginModel.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getEntry":
                    // Entry paths start with a slash, which is stripped so that "/lib/a.jar"
                    // resolves to root/lib/a.jar. A missing file yields null.
                    Path file = root.resolve(((String) args[0]).replaceFirst("^/", ""));
                    return Files.exists(file) ? file.toUri().toURL() : null;
                case "getSymbolicName":
                    return ModulesPlugin.PLUGIN_ID;
                case "getState":
                    return Bundle.ACTIVE;
                // hashCode and equals answer by identity, so the proxy equals only itself.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        });
        // The context answers only getBundle; every other call returns null.
        return (BundleContext) Proxy.newProxyInstance(PluginModel.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
    }

    @Override
    public void report(PrintStream out) {
        for (URL jar : registered) {
            out.println("registered: " + (jar == null ? "(not in the folder)" : jar));
        }
        out.println("shared instance after start: " + (sharedAfterStart == null ? "none" : ModulesPlugin.PLUGIN_ID));
        out.println("shared instance after stop: " + (sharedAfterStop == null ? "none" : ModulesPlugin.PLUGIN_ID));
    }
}
