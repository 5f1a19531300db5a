/*
 * Callbacks for text input: sound cancellation, errors, entered text with its correctness and
 * shape state, correct input, completion, and a tween manager.
 */
package com.alvovan.lib.newdrawing.shapes.listeners;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.repository.model.ShapeState;

public interface TextInputDelegate {
	void cancelTextInputItemSoundPlaying();

	TweenManager getTweenManager();

	void onErrorOccured();

	void onTextEntered(boolean isCorrect, ShapeState shapeState);

	void onCompleted();

	void onCorrectInput();
}
