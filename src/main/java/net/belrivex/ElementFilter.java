/*
 * A one-method predicate, so a lambda can serve as a list filter.
 */
package net.belrivex;

/**
 * Decides which elements a filtered list model shows.
 */
public interface ElementFilter
{
	boolean accept(Object element);
}
