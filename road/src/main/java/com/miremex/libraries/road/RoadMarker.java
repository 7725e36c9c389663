/*
 * Marks road marker types as serializable; it declares no methods.
 */
package com.miremex.libraries.road;

import java.io.Serializable;

interface RoadMarker extends Serializable {

}
