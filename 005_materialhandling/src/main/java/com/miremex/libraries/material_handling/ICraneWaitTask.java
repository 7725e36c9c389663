/*
 * Crane cargo task type that declares no members of its own.
 */
package com.miremex.libraries.material_handling;

public interface ICraneWaitTask extends CraneCargoControl {

}
