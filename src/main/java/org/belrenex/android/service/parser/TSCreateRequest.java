/*
 * Wraps the list of ExerciseReqInfo entries sent to create exercises; the list is stored and
 * returned as given, with no copy or check.
 */
package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Body of the exercise creation call.
 */
public class TSCreateRequest {
	private List<ExerciseReqInfo> exerciseReqInfo;

	public List<ExerciseReqInfo> getExerciseReqInfo() {
		return exerciseReqInfo;
	}

	public void setExerciseReqInfo(List<ExerciseReqInfo> exerciseReqInfo) {
		this.exerciseReqInfo = exerciseReqInfo;
	}
}
