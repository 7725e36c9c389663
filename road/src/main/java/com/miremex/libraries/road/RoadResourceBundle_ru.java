/*
 * Russian-locale message list, chosen by ResourceBundle.getBundle for a Russian locale. It defines
 * the same two keys as the base bundle.
 */
package com.miremex.libraries.road;

import java.util.ListResourceBundle;

public class RoadResourceBundle_ru extends ListResourceBundle
{

	private Object[][] contents = 
		{			
			{MessageKeys.MessageKey.ADVANCED_SIMULATION_TIME.getKey(), 
			 "Road Traffic Library in MireMex Advanced Edition allows simulation of 1 hour only. Please specify simulation stop time."},
			{MessageKeys.MessageKey.PLE_SIMULATION_TIME.getKey(),
			 "Ограничение MireMex PLE. Время моделирования для дорожной библиотеки ограничено 1 часом"}
		};

	@Override 
	protected Object[][] getContents() {
		return contents;
	}
}
