/*
 * Keeps a list of pedestrian blocks and also remembers the block that is a PedSettings, so the
 * settings can be read without scanning the list.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal class holding pedestrian blocks, with the settings block kept separately.
 *
 */
final class PedBlockHolder implements Serializable
{
private static final long serialVersionUID = 1L;

@MireMexCustomSerialization
private transient PedSettings settings;
@MireMexCustomSerialization
private transient List<PedBlock_xjal> blocks = new ArrayList<PedBlock_xjal>();

PedSettings getSettings()
{
	return settings;
}

List<PedBlock_xjal> getBlocks()
{
	return blocks;
}

void addBlock(PedBlock_xjal block)
{
	// If several settings blocks are added, the last one is kept; removing it sets settings to
	// null even if another remains in the list.
	if (block instanceof PedSettings)
		settings = (PedSettings)block;
	blocks.add(block);
}

void removeBlock(PedBlock_xjal block)
{
	if (settings == block)
		settings = null;
	blocks.remove(block);
}
}
