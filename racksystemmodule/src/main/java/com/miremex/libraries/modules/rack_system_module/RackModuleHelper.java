/*
 * Holds per-model rack state: one StorageController per Storage and one StoragePolicy per rack
 * type, both built on first request and cached. A single helper is kept as a custom object on the
 * root agent's ExtRootModelAgent, so getHelper called from any agent of a model returns the same
 * helper. The static highlight methods each make a new RackErrorAnimator to outline a rack area.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RackModuleHelper implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The root agent is left out of Java serialization; it is used only to build controllers and
	 * to report errors.
	 */
	@MireMexCustomSerialization
	private final transient Agent rootAgent; // корневой агент не сериализуется

	/**
	 * One policy object is shared by every storage of the same rack type.
	 */
	private final Map<RackType, StoragePolicy> policies = new HashMap<>();

	/**
	 * Insertion-ordered, so iterating follows the order in which storages were first requested.
	 */
	private final Map<Storage, StorageController> controllers = new LinkedHashMap<>();

	static public RackModuleHelper getHelper(Agent where) {
		Agent rootAgent = where.getRootAgent();
		ExtRootModelAgent rootModelAgent = rootAgent.ext(ExtRootModelAgent.class);
		RackModuleHelper helper = rootModelAgent.getCustomObject(RackModuleHelper.class);
		// On the first call for a model, the extension factory is registered before the helper is
		// created and stored on the root.
		if (helper == null) {
			RackItemExtensionFactory.registerIfAbsent();
			helper = new RackModuleHelper(rootAgent, rootModelAgent);
			rootModelAgent.setCustomObject(RackModuleHelper.class, helper);
		}
		return helper;
	}

	/**
	 * Example: a storage named S1 with unit 3 gives "Rack: [Storage: S1, Rack: 3]".
	 */
	public static String unitToString(Storage storage, int unit) {
		StringBuilder b = new StringBuilder();
		b.append("Rack: [")
				.append("Storage: ")
				.append(storage.getName())
				.append(", Rack: ")
				.append(unit)
				.append("]");
		return b.toString();
	}

	private RackModuleHelper(Agent rootAgent, ExtRootModelAgent rootModelAgent) {
		this.rootAgent = rootAgent;
	}

	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Deserialization does not go through getHelper, so the factory registration is repeated
		// here.
		RackItemExtensionFactory.registerIfAbsent();
	}

	public StorageController getStorageController(Storage storage) {
		return controllers.computeIfAbsent(storage, s -> createStorageController(s));
	}

	private StorageController createStorageController(Storage storage) {
		rootAgent.getEngine();
		return new StorageController(storage, rootAgent);
	}

	StoragePolicy getStoragePolicy(Storage storage) {
		RackType type = storage.getRackType();
		return policies.computeIfAbsent(type, this::createStoragePolicy);
	}

	private StoragePolicy createStoragePolicy(RackType type) {
		// Drive-in racks get the drive-through policy and selective racks get the selective one;
		// any other type raises an error, and nothing is cached for it.
		switch (type) {
		case RACK_TYPE_DRIVE_IN:
			return new StoragePolicyDriveThrough();
		case RACK_TYPE_SELECTIVE:
			return new StoragePolicySelective();
		default:
			throw rootAgent.error("Unknown storage policy type");
		}
	}

	public static void highlightCell(CellPointer cell) {
		RackErrorAnimator errorAnimator = new RackErrorAnimator();
		errorAnimator.highlightCell(cell);
	}

	public static void highlightSlot(SlotPointer slot) {
		RackErrorAnimator errorAnimator = new RackErrorAnimator();
		errorAnimator.highlightSlot(slot);
	}

	public static void highlightBay(BayPointer bay) {
		RackErrorAnimator errorAnimator = new RackErrorAnimator();
		errorAnimator.highlightBay(bay);
	}

	public static void highlightUnit(Storage storage, int unit) {
		RackErrorAnimator errorAnimator = new RackErrorAnimator();
		errorAnimator.highlightUnit(storage, unit);
	}
}
