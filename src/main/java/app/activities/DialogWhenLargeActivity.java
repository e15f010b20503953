package app.activities;

/**
 * An AdActivity with no changes of its own, declared as a separate activity class.
 */
public
class DialogWhenLargeActivity
	extends AdActivity
{}
