/*
 * Provides one shared factory that creates a new DensityExtension for each owner agent.
 * registerIfAbsent registers it for that extension type only when no factory is registered yet, so
 * an existing registration is never replaced.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionFactory;
import com.miremex.libraries.modules.core.DensityExtension;

public class DensityExtensionFactory extends AgentExtensionFactory<DensityExtension> {
	
	public static final DensityExtensionFactory Instance = new DensityExtensionFactory();
	
	static void registerIfAbsent(){
		if(DensityExtensionFactory.get(DensityExtension.class) == null){
			DensityExtensionFactory.register(DensityExtension.class, Instance);
		}
	}
	
	@Override
	public synchronized DensityExtension create(Agent owner){
		return new DensityExtension(owner);
	}
	
}
