/*
 * Checks whether a point is a valid input or output location, either for a whole storage retrieval
 * system or for one resource management unit within it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.engine.markup.StorageRetrievalSystem;

public interface IStorageRetrievalSystemController {

  boolean isValidInputLocation(StorageRetrievalSystem system, Point p);

  boolean isValidInputLocation(StorageResourceManagementUnit unit, Point p);

  boolean isValidOutputLocation(StorageRetrievalSystem system, Point p);

  boolean isValidOutputLocation(StorageResourceManagementUnit unit, Point p);
}
