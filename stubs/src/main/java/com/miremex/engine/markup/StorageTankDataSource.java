// Stand-in for the simulation engine (host): what a storage tank shows the contents of.
package com.miremex.engine.markup;

import java.awt.Color;

public interface StorageTankDataSource {
    double getCapacity();

    /** Batches held, the first leaving first. */
    int numberOfBatches();

    double getBatchSize(int index);

    Color getBatchColor(int index);

    /** Share (0 to 1) of the processing done on the contents. */
    double getProcessingProgress();
}
