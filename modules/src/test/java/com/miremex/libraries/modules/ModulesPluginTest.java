/*
 * Checks that starting the modules plugin registers module library jars in the shared workspace
 * list in a fixed order, lists the same URLs through the plugin, and that stopping it clears the
 * static default instance. A dynamic proxy implements Bundle and answers entry lookups from a
 * temporary directory, so the jars the test writes are the only entries found.
 */
package com.miremex.libraries.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miremex.objectmodel.elements.MiremexWorkspace;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class ModulesPluginTest {

	/** A bundle whose entries are the files under root, as the OSGi framework would hand it in. */
	private static BundleContext contextFor(Path root) {
		// Only these methods get real answers; any other Bundle call yields null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(ModulesPluginTest.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getEntry":
				// Entry paths arrive rooted, such as /lib/Core/Core.jar; stripping the leading
				// slash keeps resolve from treating them as absolute and leaving root.
				Path file = root.resolve(((String) args[0]).replaceFirst("^/", ""));
				// A missing file gives null, as Bundle.getEntry does for an absent entry.
				return Files.exists(file) ? file.toUri().toURL() : null;
			case "getSymbolicName":
				return ModulesPlugin.PLUGIN_ID;
			case "getState":
				return Bundle.ACTIVE;
			// Identity hashCode and equals keep the proxy usable as a map key or set member.
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		});
		// The context hands back the same bundle for every getBundle call, whatever its arguments,
		// and null for everything else.
		return (BundleContext) Proxy.newProxyInstance(ModulesPluginTest.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
	}

	@Test
	void startRegistersModuleJarsInOrderAndStopClearsSharedInstance(@TempDir Path root) throws Exception {
		// Both jars are created empty; only their existence matters to getEntry.
		for (String jar : Arrays.asList("lib/Core/Core.jar", "lib/NavigationMesh/NavigationMesh.jar")) {
			Files.createDirectories(root.resolve(jar).getParent());
			Files.write(root.resolve(jar), new byte[0]);
		}
		// The workspace list is static and may already hold entries, so only those appended after
		// the recorded size are compared.
		List<URL> registered = MiremexWorkspace.getWorkspace().getModuleLibraryJars();
		int before = registered.size();
		BundleContext context = contextFor(root);
		ModulesPlugin plugin = new ModulesPlugin();

		plugin.start(context);

		assertSame(plugin, ModulesPlugin.getDefault());
		// Copied so the check sees a fixed snapshot of the appended URLs.
		List<URL> added = new ArrayList<>(registered.subList(before, registered.size()));
		// A jar the bundle lacks yields null, which is still registered in its place.
		assertEquals(Arrays.asList(root.resolve("lib/Core/Core.jar").toUri().toURL(), null,
				root.resolve("lib/NavigationMesh/NavigationMesh.jar").toUri().toURL(), null), added);
		// The plugin must list exactly the appended URLs in the same order, nulls included.
		assertEquals(added, new ArrayList<>(plugin.getLibrariyModulesURLs()));

		plugin.stop(context);
		assertNull(ModulesPlugin.getDefault());
	}
}
