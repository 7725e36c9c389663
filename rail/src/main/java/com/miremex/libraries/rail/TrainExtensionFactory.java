/*
 * Creates a TrainExtension for each agent that asks for one and registers a single shared factory
 * for that type. registerExtension registers only when no factory is present yet, so repeated
 * calls keep the first one. The create override hands each owner a new TrainExtension from
 * createTrainExtension.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentExtensionFactory;

final class TrainExtensionFactory extends AgentExtensionFactory<TrainExtension> {

    public static final TrainExtensionFactory INSTANCE = new TrainExtensionFactory();

    static void registerExtension() {
        if (get(TrainExtension.class) == null) {
            register(TrainExtension.class, INSTANCE);
        }
    }

    public synchronized TrainExtension createTrainExtension(Agent owner) {
        // Each call builds a new extension, and calls are serialized on the shared factory
        // instance.
        return new TrainExtension(owner);
    }

    @Override
    public AgentExtension create(Agent owner) {
        return createTrainExtension(owner);
    }

}
