/*
 * An empty serializable marker type: only a serial version identifier is declared, so instances
 * carry no state at all.
 */
package com.miremex.libraries.material_handling;

import java.io.Serializable;

/**
 * The robot controller's access to an area node (its map {@code nodeAccessors}). Nothing fills or
 * reads that map, so nothing calls a member of this class and it has none.
 */
final class RobotNodeAccessor implements Serializable {
    private static final long serialVersionUID = 1L;
}
