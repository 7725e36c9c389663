/*
 * Builds the model root every rack test shares: one engine, and one level holding a storage and a
 * network with a single straight path. The storage's descriptor and controller are looked up after
 * start-up. Tests use agent() for ready-to-use agents and refusal() to turn an expected exception
 * into its message.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackSkuFlow;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

/**
 * A model root with one storage of a single rack on its level: cells 1 m wide, 1 m deep and 1 m
 * high (10 pixels a metre), the rack's face at x = 10 m from y = 0, a path along its aisle at
 * x = 8.5 m (the left passage is 3 m wide).
 */
class RackModel extends Agent {
    final Engine engine = new Engine(1);
    final ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);
    final Storage<Agent> storage;
    final StorageDescriptor descriptor;
    final StorageController controller;

    RackModel(RackType type, int bays, int shelves, int cellsPerSlot) {
        storage = new Storage<>(100, 0, 0, 0, type, RackSkuFlow.RACK_SKU_FLOW_LIFO, 1, bays, shelves, cellsPerSlot,
                10, 10, 10, 30, 30, false, false);
        Path aisle = new Path();
        // The aisle runs from y = -20 px to ten pixels per bay, for example to 20 px (2 m) with
        // two bays, so it reaches the end of the last bay.
        aisle.addSegment(new MarkupSegmentLine(85, -20, 0, 85, 10 * bays, 0));
        Level level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(storage, new Network(new PointNode(85, -20, 1), new PointNode(85, 10 * bays, 1), aisle));
        // The engine starts this root before the level is initialized, and the descriptor and
        // controller are fetched only after both.
        engine.start(this);
        level.initialize();
        // The storage's library descriptor is cast to this module's StorageDescriptor.
        descriptor = (StorageDescriptor) storage.getLibraryDescriptor();
        controller = RackModuleHelper.getHelper(this).getStorageController(storage);
    }

    @Override
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    Agent agent() {
        // Each agent is created and started at once, so it can be stored or sent into a block
        // straight away.
        Agent a = new Agent(engine, this, null);
        a.create();
        a.start();
        return a;
    }

    /** The message of the error {@code request} raises. */
    static String refusal(Runnable request) {
        // Gives "not refused" when the request completes; only RuntimeException is caught, so
        // other throwables still fail the test.
        try {
            request.run();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return "not refused";
    }
}
