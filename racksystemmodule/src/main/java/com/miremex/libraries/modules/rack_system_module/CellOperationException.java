/*
 * Unchecked exception that carries the cell it concerns; highlightCell hands that cell to
 * RackModuleHelper.highlightCell.
 */
package com.miremex.libraries.modules.rack_system_module;

public class CellOperationException extends RuntimeException {

  private CellPointer cell;

  CellOperationException(String message, CellPointer cell) {
    super(message);
    this.cell = cell;
  }

  public CellPointer getCell() {
    return cell;
  }

  public void highlightCell() {
    RackModuleHelper.highlightCell(cell);
  }
}
