/*
 * Movement controller that also receives a callback whenever the transporter's state changes.
 */
package com.miremex.libraries.material_handling;

public interface ITransporterMovementData extends TransporterMovementController {
    public void onTransporterStateChanged();
}
