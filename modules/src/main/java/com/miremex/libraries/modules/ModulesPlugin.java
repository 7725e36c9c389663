/*
 * On bundle start, this activator stores itself as the shared instance, resolves four jar paths
 * inside the bundle to URLs, and registers each with the workspace singleton. The same list is
 * then exposed through the getter. createURL reaches the bundle through getDefault, so plugin must
 * be set before the list is built.
 */
package com.miremex.libraries.modules;

import com.miremex.objectmodel.elements.MiremexWorkspace;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ModulesPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.miremex.libraries.modules"; //$NON-NLS-1$

	// The shared instance
	private static ModulesPlugin plugin;
	
	private Collection<URL> libraryModulesURLs;

	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must come before the createURL calls, which read the bundle through getDefault().
		plugin = this;

		
		libraryModulesURLs = new LinkedList<>();
		libraryModulesURLs.add(createURL("lib/Core/Core.jar"));
		libraryModulesURLs.add(createURL("lib/LevelSystem/LevelSystem.jar"));
		libraryModulesURLs.add(createURL("lib/NavigationMesh/NavigationMesh.jar"));
		libraryModulesURLs.add(createURL("lib/MarkupDescriptors/MarkupDescriptors.jar"));
		
		// Every entry is passed to the workspace in list order, including a null one from a failed
		// lookup.
		libraryModulesURLs.forEach(MiremexWorkspace.getWorkspace()::addModuleLibraryJar);
	}

	private URL createURL(String path) {
		URL url = null;
		try {
			// find locates the entry within this bundle, and resolve converts that bundle-relative
			// URL into a native-protocol URL.
			url = FileLocator.resolve(FileLocator.find(getDefault().getBundle(), new Path(path), null));
		} catch (Throwable e) {
			// On any failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return url;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ModulesPlugin getDefault() {
		return plugin;
	}
	
	public Collection<URL> getLibrariyModulesURLs() {
		// Null until start has run.
		return libraryModulesURLs;
	}

}
