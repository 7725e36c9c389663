/*
 * Common length accessor, implemented by LengthPoint and BusStopSidePart.
 */
package com.miremex.libraries.road;

import java.io.Serializable;

interface HasLength extends Serializable {

	double getLength();

}
