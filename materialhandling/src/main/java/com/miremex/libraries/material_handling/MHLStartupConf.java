/*
 * Collects the blocks registered through addBlock in a list and keeps a separate reference to the
 * one that is an MHLSettings, which both getSettings and getMarkupActivator return. removeBlock
 * clears that reference only when that same instance is removed.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MHLStartupConf implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@MireMexCustomSerialization
	private transient MHLSettings settings;

	@MireMexCustomSerialization
	private transient List<MHLBlock_xjal> blocks = new ArrayList<MHLBlock_xjal>();
	
	MHLStartupConf() {
		
	}

	MHLSettings getSettings() {
		return settings;
	}

	/** The settings, which make the controllers of a markup element used before they were built. */
	MHLSettings getMarkupActivator() {
		return settings;
	}
	
	List<MHLBlock_xjal> getBlocks() {
		return blocks;
	}
	
	void addBlock(MHLBlock_xjal block) {
		// If several MHLSettings are added, the last one is kept, and removing an earlier one
		// leaves it in place.
		if (block instanceof MHLSettings) {
			this.settings = (MHLSettings) block;
		}
		blocks.add(block);
	}
	
	void removeBlock(MHLBlock_xjal block) {
		if (settings == block) {
			settings = null;
		}
		blocks.remove(block);
	}
}
