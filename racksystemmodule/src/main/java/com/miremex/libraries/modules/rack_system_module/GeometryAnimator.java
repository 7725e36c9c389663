/*
 * Builds a set of dots for one storage and shows them at once. It places a cyan dot at the storage
 * origin and a red dot at each bay's baySEadd position. It adds a blue dot at the bay's bayPEadd
 * position when one exists, and a black dot at each storage corner. Bay positions come from the
 * storage controller that the helper keeps for the storage's space.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Color;
import java.io.Serializable;

public class GeometryAnimator implements Serializable {

  private ShapeAnimator shapeAnimator = new ShapeAnimator();

  GeometryAnimator(Storage storage) {

    shapeAnimator.setShapeGroup(AnimatorShapeGroups.getShapeGroup(storage.getSpace()));

    // root
    {
      ShapeOval dot = new ShapeOval();
      dot.setPos(storage.getX(), storage.getY());
      dot.setRadius(3);
      dot.setLineWidth(0);
      dot.setFillColor(Color.cyan);
      shapeAnimator.addShape(dot);

    }

    // The controller's per-bay position arrays are indexed [rack][bay], so the loops below read
    // them for every rack and bay count of this storage.
    StorageController storageController = RackModuleHelper.getHelper(storage.getSpace()).getStorageController(storage);
    int nRacks = storage.getNumberOfRacks();
    int nBays = storage.getNumberOfBays();

    for (int i = 0; i < nRacks; i++) {
      for (int j = 0; j < nBays; j++) {
        Position pSE = storageController.baySEadd[i][j];
        Position pP = storageController.bayPEadd[i][j];

        ShapeOval dot = new ShapeOval();
        // Only the red dots are placed with z; the blue and black dots use x and y alone.
        dot.setPos(pSE.x, pSE.y, pSE.z);
        dot.setRadius(3);
        dot.setLineWidth(0);
        dot.setFillColor(Color.red);
        shapeAnimator.addShape(dot);

        // A bay may have no bayPEadd position; a null entry gets no blue dot.
        if (pP != null) {
          dot = new ShapeOval();
          dot.setPos(pP.x, pP.y);
          dot.setRadius(3);
          dot.setLineWidth(0);
          dot.setFillColor(Color.blue);
          shapeAnimator.addShape(dot);
        }
      }
    }

    for(Point p: storage.getCorners()) {
      ShapeOval dot = new ShapeOval();
      dot.setPos(p.x, p.y);
      dot.setRadius(3);
      dot.setLineWidth(0);
      dot.setFillColor(Color.black);
      shapeAnimator.addShape(dot);      
    }

    shapeAnimator.show();
  }

}
