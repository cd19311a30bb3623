package com.fenvevan.markup.core;

/**
 * An operation applied to one ChatMessageView, for code that walks several views.
 */
public interface ChatMessageViewIterator
{
	/**
	 * Runs an operation on the given view.
	 * @param view
	 *        The view being operated on by this iterator
	 */
	public void run(ChatMessageView view);
}
