// Stand-in for the IDE workspace (host): keeps the module library jars plug-ins register with it.
package com.miremex.objectmodel.elements;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MiremexWorkspace {
    private static final MiremexWorkspace WORKSPACE = new MiremexWorkspace();

    private final List<URL> moduleLibraryJars = new ArrayList<>();

    public static MiremexWorkspace getWorkspace() {
        return WORKSPACE;
    }

    public void addModuleLibraryJar(URL jar) {
        moduleLibraryJars.add(jar);
    }

    public List<URL> getModuleLibraryJars() {
        return moduleLibraryJars;
    }
}
