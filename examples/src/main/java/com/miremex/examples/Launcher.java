/*
 * Parses the command line into a model name and key=value parameters, looks the name up in a
 * registry of example-model constructors, and runs the chosen model. run builds an engine seeded
 * from the parameters, constructs the root, takes its stop time, starts and runs the engine,
 * passes any run exception to the model, and prints a stop line and the model's report.
 */
package com.miremex.examples;

import com.miremex.engine.Engine;
import com.miremex.examples.fluid.FluidModel;
import com.miremex.examples.materialhandling.MaterialHandlingModel;
import com.miremex.examples.modules.SharedModulesModel;
import com.miremex.examples.pedestrian.PedestrianModel;
import com.miremex.examples.plugin.PluginModel;
import com.miremex.examples.processmodeling.ProcessModelingModel;
import com.miremex.examples.rail.RailModel;
import com.miremex.examples.road.RoadModel;
import com.miremex.examples.racksystem.RackSystemModel;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * The start: runs one library's example model on the stand-in engine.
 * Usage: {@code Launcher MODEL [key=value ...]}; {@code seed} and {@code stopTime} are read by every
 * model, the other keys by the model named.
 */
public final class Launcher {
    /**
     * A TreeMap, so the usage message lists the model names alphabetically.
     */
    static final Map<String, BiFunction<Engine, Map<String, String>, ExampleModel>> MODELS = new TreeMap<>();
    static {
        MODELS.put("modules", SharedModulesModel::new);
        MODELS.put("processmodeling", ProcessModelingModel::new);
        MODELS.put("plugin", PluginModel::new);
        MODELS.put("rail", RailModel::new);
        MODELS.put("road", RoadModel::new);
        MODELS.put("racksystem", RackSystemModel::new);
        MODELS.put("fluid", FluidModel::new);
        MODELS.put("pedestrian", PedestrianModel::new);
        MODELS.put("materialhandling", MaterialHandlingModel::new);
    }

    private Launcher() {
    }

    public static void main(String[] args) {
        if (args.length == 0 || !MODELS.containsKey(args[0])) {
            System.err.println("usage: Launcher MODEL [key=value ...]; models: " + MODELS.keySet());
            // Exits with status 2 when the model name is missing or unknown.
            System.exit(2);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // -1 means there is no '=' and 0 means an empty key; both are rejected. An empty
            // value, as in "a=", is kept.
            if (eq <= 0) {
                System.err.println("not key=value: " + args[i]);
                System.exit(2);
            }
            // Only the first '=' splits, so "x=a=b" gives key x and value "a=b". A repeated key
            // keeps its last value.
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        run(args[0], parameters, System.out);
    }

    /** Creates the engine and the model's root agent, runs it to its stop time and prints its report. */
    static ExampleModel run(String model, Map<String, String> parameters, PrintStream out) {
        // The seed defaults to 1; a non-numeric seed throws NumberFormatException before anything
        // runs.
        Engine engine = new Engine(Long.parseLong(parameters.getOrDefault("seed", "1")));
        ExampleModel root = MODELS.get(model).apply(engine, parameters);
        // The stop time comes from the constructed model, so it can only be set after construction
        // and must be set before start and run.
        engine.setStopTime(root.stopTime());
        engine.start(root);
        try {
            engine.run();
        } catch (RuntimeException e) {
            // With the default runEndedBy the exception propagates and nothing is printed. A model
            // that overrides it to return lets the stop line and the report follow.
            root.runEndedBy(e);
        }
        out.println("model " + model + " stopped at time " + engine.time());
        root.report(out);
        return root;
    }
}
