package com.miremex.libraries.material_handling;

/**
 * Adds nothing to CraneRequestDone; the type only marks wait tasks apart from movement tasks.
 */
public interface ICraneWaitTask extends CraneRequestDone {}
