/*
 * Returns the first active stage section whose place name equals placeName, or null when none
 * matches.
 */
package com.syvetia.gomel.andy.chat.service;

import com.syvetia.gomel.andy.chat.domain.StageSection;

import java.util.List;

public class StageSectionService {

	public static StageSection findByPlace(List<StageSection> activeStageSections, String placeName){
		try {
			for (StageSection stageSection : activeStageSections) {
				if (placeName.equals(stageSection.getPlace().getName())){
					return stageSection;
				}
			}
		} catch (NullPointerException ex) {
			return null;
		}
		return null;
	}
	
}
