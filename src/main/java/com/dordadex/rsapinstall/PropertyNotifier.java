/*
 * Gives state objects listener registration through a PropertyChangeSupport whose event source is
 * the subclass instance.
 */
package com.dordadex.rsapinstall;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the observable state objects. Subclasses fire their property changes through
 * propertySupport.
 */
public abstract class PropertyNotifier {
	protected final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	public void addListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	/**
	 * The listener hears only this property name, and it is removed only by the named
	 * removeListener with the same name.
	 */
	public void addListener(String name, PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(name, listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}

	public void removeListener(String name, PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(name, listener);
	}
}
