/*
 * Generic callback: subclasses implement run to receive a result of type T.
 */
package com.daltevo.upnp;

public abstract class Action<T>
{
	abstract public void run(T result);
}
