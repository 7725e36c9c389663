/*
 * Builds one rectangle per storage cell once, then only recolours them. The constructor fetches
 * the controller's cell list and adds a box for each cell to the shape group of the storage's
 * space. It then colours the boxes and shows the group, and update() repaints the fills from the
 * current cell states. The cells and boxes lists are kept index-aligned, which update() depends
 * on.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageCellState;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws every cell of a storage as a box filled by its state: green when free, yellow when
 * reserved, red when occupied. The storage controller calls update() after each storage and
 * retrieval.
 */
public class DebugAnimator implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ShapeAnimator shapeAnimator = new ShapeAnimator();
  private final List<StorageCell> cells;
  private final List<ShapeRectangle> boxes = new ArrayList<>();

  DebugAnimator(Storage storage, ShapeDrawMode drawMode) {
    shapeAnimator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));
    // The cell list is taken once here, and cells are matched to boxes by position, so this order
    // fixes which box belongs to which cell.
    cells = RackModuleHelper.getHelper(storage.getSpace()).getStorageController(storage).getAllCells();
    for (StorageCell cell : cells) {
      // The pair's first point feeds the rectangle's x, y, z arguments and the second point feeds
      // the three that follow the colours.
      Pair<Point, Point> box = RackUtils.getCellDimensions(storage, cell.getRack(), cell.getBay(), cell.getShelf(), cell.getDeepPosition());
      ShapeRectangle r = new ShapeRectangle(drawMode, true, box.getFirst().x, box.getFirst().y, box.getFirst().z,
          storage.getRotation(), UtilitiesColor.black, null, box.getSecond().x, box.getSecond().y, box.getSecond().z,
          1, LineStyle.LINE_STYLE_SOLID);
      boxes.add(r);
      shapeAnimator.addShape(r);
    }
    // Fill colours are set before show(), so the boxes never appear with the null fill they were
    // created with.
    update();
    shapeAnimator.show();
  }

  void update() {
    // Index i addresses both lists, which relies on each cell's box having been added at the same
    // position in the constructor. Occupied wins, then reserved; any other state is drawn green.
    for (int i = 0; i < cells.size(); i++) {
      StorageCellState state = cells.get(i).getState();
      boxes.get(i).setFillColor(state == StorageCellState.OCCUPIED ? UtilitiesColor.red
          : state == StorageCellState.RESERVED ? UtilitiesColor.yellow : UtilitiesColor.green);
    }
  }
}
