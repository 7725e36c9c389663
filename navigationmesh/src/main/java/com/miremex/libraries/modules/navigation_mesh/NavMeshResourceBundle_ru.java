/*
 * Russian-locale entries for the navigation mesh messages, keyed by the same message enum as the
 * default bundle so that ResourceBundle lookup can select them by locale.
 */
package com.miremex.libraries.modules.navigation_mesh;

import java.util.ListResourceBundle;

public class NavMeshResourceBundle_ru extends ListResourceBundle {
  /**
   * Each row pairs a key with its text; keys missing here fall back to the parent bundle.
   */
  private Object[][] contents = {
    /*  0: */ {MessageKeys.MessageKey.INCORRECT_OBSTACLE_OPTIMIZATION.getKey(),
        "MireMex обнаружил некорректное поведение в топологии свободного пространства, " +
        "где двигаются транспортеры с произвольной навигацией. " +
        "Это не должно повлиять на выполнение вашей модели. " +
        "Если у вас есть такая возможность, пожалуйста, отправьте эту модель нашей команде поддержки, " +
        "чтобы помочь нам с диагностикой подобного поведения " +
        "и улучшением алгоритмов движения в свободном пространстве."
      }
  };

  protected Object[][] getContents() { return contents; }
}
